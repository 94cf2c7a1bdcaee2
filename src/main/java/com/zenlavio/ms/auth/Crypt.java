/*
 * A command-line tool that prints the bcrypt hash of its single argument, or a usage line
 * otherwise.
 */
package com.zenlavio.ms.auth;

public class Crypt {
	public static void main(String[] args) {
		if (args.length != 1) {
			System.out.println("Usage: <string to bcrypt>");
			return;
		}

		System.out.println(UsersConfiguration.User.bcrypt(args[0]));
	}
}
