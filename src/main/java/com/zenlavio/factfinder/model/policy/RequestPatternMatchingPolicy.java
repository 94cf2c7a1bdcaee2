package com.zenlavio.factfinder.model.policy;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.GlobUtils;
import com.zenlavio.util.io.XstreamSerializable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Information used to match request patterns to request patterns as defined in trace events using either full equality, glob pattern matching,
 * or regular expressions.
 */
public class RequestPatternMatchingPolicy implements XstreamSerializable {
	public static final long serialVersionUID = 5547067213020580370L;
	/**
	 * Request id reported for Glob and Regex policies, which carry no request id of their own.
	 */
	public static long InvalidRequestId = 0;

	/**
	 * getTypeName gives the user-facing label; Glob shows as "Wildcard".
	 */
	public enum RequestPatternMatchingType {
		Exact {
			@Override
			public String getTypeName() {
				return "Exact";
			}
		},
		Glob {
			@Override
			public String getTypeName() {
				return "Wildcard";
			}
		},
		Regex {
			@Override
			public String getTypeName() {
				return "RegEx";
			}
		};

		public abstract String getTypeName();
	} // end enum

	private final RequestPatternMatchingType matchingType;

	private final String requestPatternOrRegex;

	private final long requestId; // only used when matchingType == Exact

	/**
	 * Compiled lazily and transient, so it is rebuilt on first use after deserialization; it stays
	 * null for Exact.
	 */
	private transient Pattern regexPattern;

	public static RequestPatternMatchingPolicy createExact(long requestId, String exactRequestPattern) {
		return new RequestPatternMatchingPolicy(RequestPatternMatchingType.Exact, requestId, exactRequestPattern);
	} // end createExact

	public static RequestPatternMatchingPolicy createGlob(String globRequestPattern) {
		return new RequestPatternMatchingPolicy(RequestPatternMatchingType.Glob, InvalidRequestId, globRequestPattern);
	}

	public static RequestPatternMatchingPolicy createRegex(String regexRequestPattern) {
		return new RequestPatternMatchingPolicy(RequestPatternMatchingType.Regex, InvalidRequestId, regexRequestPattern);
	}

	/**
	 * Private because users should use the static factory methods. A null requestPatternOrRegex is logged as an error.
	 */
	private RequestPatternMatchingPolicy(RequestPatternMatchingType matchingType, long requestId, String requestPatternOrRegex) {
		this.matchingType = matchingType;
		this.requestId = requestId;
		this.requestPatternOrRegex = requestPatternOrRegex;
		// A null pattern is logged, not rejected; the object is still built.
		if (null == requestPatternOrRegex) {
			Globals.Log.error("RequestPatternMatchingPolicy constructor has a null requestPatternOrRegex");
		}
	} // end ctor

	public RequestPatternMatchingType getMatchingType() {
		return matchingType;
	} // end getMatchingType

	public String getMatchingTypeText() {
		return matchingType.getTypeName();
	} // end getMatchingTypeText

	public String getRequestPatternOrRegex() {
		return requestPatternOrRegex;
	}

	public String getTypeAndPattern() {
		switch (matchingType) {
			case Exact:
				return requestPatternOrRegex;
			case Glob:
				return "Wildcard match " + requestPatternOrRegex;
			case Regex:
				return "RegEx match " + requestPatternOrRegex;
			default:
				throw new IllegalStateException("Unexpected type: " + matchingType);
		} // end switch
	} // end getTypeAndPattern

	public String getPatternAndType() {
		switch (matchingType) {
			case Exact:
				return requestPatternOrRegex;
			case Glob:
				return requestPatternOrRegex + " (Wildcard match)";
			case Regex:
				return requestPatternOrRegex + " (RegEx match)";
			default:
				throw new IllegalStateException("Unexpected type: " + matchingType);
		} // end switch
	} // end getPatternAndType

	/**
	 * Check whether this stringToCheck matches the pattern.
	 *
	 * @param stringToCheck String to check
	 *
	 * @return whether this requestPattern matches
	 */
	public boolean matches(String stringToCheck) {
		// Exact comparison is case-sensitive, while Glob and Regex patterns are compiled
		// case-insensitively.
		if (isExact()) {
			return requestPatternOrRegex.equals(stringToCheck);
		} // end if
		Matcher matcher = compile().matcher(stringToCheck);
		// The whole string must match, not a substring; e.g. regex "abc" does not match "xabc".
		boolean matches = matcher.matches();
		return matches;
	} // end matches()

	@Nullable public Pattern compile() {
		if ((regexPattern == null) && !isExact()) {
			String regex = (matchingType == RequestPatternMatchingType.Glob)
			              ? GlobUtils.globToRegex(requestPatternOrRegex)
			              : requestPatternOrRegex;
			// DOTALL lets "." match line breaks too.
			regexPattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		} // end if
		return regexPattern;
	} // end compile()

	public long getExactMatchRequestId() {
		// Non-exact policies always report InvalidRequestId, whatever id they were built with.
		return isExact() ? requestId : InvalidRequestId;
	} // end getExactMatchRequestId

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isExact() {
		return matchingType == RequestPatternMatchingType.Exact;
	}

	/**
	 * @param targetRequestPattern request pattern to check against this one
	 *
	 * @return whether the given request pattern is exact and this object matches it
	 */
	public boolean matchesExact(RequestPatternMatchingPolicy targetRequestPattern) {
		// Only the target must be exact; this policy may be of any type, so a Regex policy can
		// match an exact target's literal pattern.
		return targetRequestPattern.isExact() && this.matches(targetRequestPattern.requestPatternOrRegex);
	} // end matchesExact()

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RequestPatternMatchingPolicy)) { return false; }

		RequestPatternMatchingPolicy that = (RequestPatternMatchingPolicy) o;
		// The request id is not compared, so two Exact policies with the same pattern but
		// different ids are equal.
		return this.matchingType == that.matchingType && this.requestPatternOrRegex.equals(that.requestPatternOrRegex);
	} // end equals

	@Override
	public int hashCode() {
		return matchingType.hashCode() ^ requestPatternOrRegex.hashCode();
	} // end hashCode

} // end class RequestPatternMatchingPolicy
