package com.zenlavio.factfinder.ui.fulldetails.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes a command line string and splits it into tokens. Quotes are respected, and that's where things get
 * difficult if parsing them wrong. If a token starts with "-D" then it contains a key value pair, and that
 * goes to a separate property list. The class returns the properties (maybe 0 of them), the regular tokens
 * that don't start with "-D", and a parsed version of the 2 critical Java heap parameters.
 *
 */
public class JavaCommandLineParser
{
	/**
	 * Properties are kept as two parallel lists that only addProperty fills, so index i in each
	 * belongs to the same property. Duplicate keys and their order are preserved.
	 */
	public class JavaParserResult
	{
		private final ArrayList<String> propertyKeys = new ArrayList<>();
		private final ArrayList<String> propertyValues = new ArrayList<>();
		private final ArrayList<String> regularTokens = new ArrayList<>();
		private String maxHeapSize;
		private String startingHeapSize;

		public void addProperty(String key, String value)
		{
			propertyKeys.add(key);
			propertyValues.add(value);
		}

		public int getNumProperties()
		{
			return propertyKeys.size();
		}

		public String getKey(int idx)
		{
			return propertyKeys.get(idx);
		}

		public String getValue(int idx)
		{
			return propertyValues.get(idx);
		}

		public List<String> getRegularTokens()
		{
			return regularTokens;
		}

		/**
		 * Only regular tokens count here. A command line made up solely of -D arguments reports no
		 * data.
		 */
		public boolean hasData()
		{
			return !regularTokens.isEmpty();
		}

		public String getMaxHeapSize()
		{
			return maxHeapSize;
		}

		public String getStartingHeapSize()
		{
			return startingHeapSize;
		}
	}

	/**
	 * A single method to parse a full command line.
	 */
	public static JavaParserResult parse(String commandLine)
	{
		// A fresh parser is needed for each call because split keeps its state in fields. A reused
		// instance would append to the previous result.
		return parse(new JavaCommandLineParser().split(commandLine));
	}

	private JavaCommandLineParser()
	{
		// Only to be used from static usage
	}

	private enum State
	{
		Default, InSingleQuotes, InDoubleQuotes
	}

	private final ArrayList<String> resultList = new ArrayList<>();
	private StringBuilder builder = new StringBuilder();
	private State state = State.Default;

	public static JavaParserResult parse(Collection<String> commandLineArgs)
	{
		return new JavaCommandLineParser().parseCommandLine(commandLineArgs);
	}

	private JavaParserResult parseCommandLine(Collection<String> commandLineArgs)
	{
		JavaParserResult result = new JavaParserResult();

		// There are more sophisticated ways to create a -D parameter that might include an equal sign
		Pattern p = Pattern.compile("-D([^=]+)=?(.*)");
		for (String rawArg : commandLineArgs)
		{
			// Quotes are stripped only for matching. regularTokens keeps the raw form. Double
			// quotes go first, then single, so "'-Dx=1'" becomes -Dx=1.
			String arg = strip(rawArg, "\"");
			arg = strip(arg, "'");
			Matcher m = p.matcher(arg);
			// The key runs up to the first '=' and the rest is the value: -Da=b=c gives key "a"
			// and value "b=c". A bare -Dflag gives an empty value.
			if (m.matches())
				result.addProperty(m.group(1), m.group(2));
			else
			{
				// Heap size options
				if (arg.startsWith("-Xmx"))
					result.maxHeapSize = arg.substring(4);
				else if (arg.startsWith("-Xms"))
					result.startingHeapSize = arg.substring(4);
				// Heap options stay in the regular tokens too. A later -Xmx or -Xms overwrites an
				// earlier one.
				result.regularTokens.add(rawArg);
			}
		}
		return result;
	}

	private String strip(String arg, String quoteString)
	{
		// Tokens of two characters or fewer, such as a lone "", are left unchanged.
		if (arg.length() > 2 && arg.startsWith(quoteString) && arg.endsWith(quoteString))
			return arg.substring(1, arg.length() - 1);
		else
			return arg;
	}

	/**
	 * Whitespace outside quotes ends a token. Quote characters stay in the token, so -Dx="a b"
	 * remains one token. There is no escape handling, and an unclosed quote swallows the rest of
	 * the line.
	 */
	private List<String> split(String command)
	{
		int pos = 0;
		while (pos < command.length())
		{
			char c = command.charAt(pos);

			switch (state)
			{
			case Default:
				if (Character.isWhitespace(c))
					flush();
				else
				{
					if (c == '\'') state = State.InSingleQuotes;
					if (c == '"') state = State.InDoubleQuotes;
					appendChar(c);
				}
				break;

			case InSingleQuotes:
				if (c == '\'') state = State.Default;
				appendChar(c);
				break;

			case InDoubleQuotes:
				if (c == '"') state = State.Default;
				appendChar(c);
				break;

			default:
				throw new IllegalStateException("Unknown state: " + state);
			}

			pos++;
		}

		// Emits the last token, which no trailing whitespace ended.
		flush();

		return resultList;
	}

	private void appendChar(char c)
	{
		builder.append(c);
	}

	private void flush()
	{
		// Runs of whitespace produce no empty tokens.
		if (builder.length() == 0) return;

		String add = builder.toString();

		if (!resultList.isEmpty())
		{
			// make sure that CLASSPATH settings don't get separated by a space
			int idx = resultList.size() - 1;
			String s = resultList.get(idx);
			// The token after -cp, -classpath or -jar is joined to it: "-cp a.jar Main" gives "-cp
			// a.jar" and "Main". Only one token is joined, because the merged entry no longer
			// equals the option.
			if ("-cp".equals(s) || "-classpath".equals(s) || "-jar".equals(s))
			{
				resultList.set(idx, s + " " + add);
				builder = new StringBuilder();
				return;
			}
		}

		resultList.add(add);
		builder = new StringBuilder();
	}
}
