package unnamed;

/**
 * The query parameters of a request path, as in "/ServiceServlet?action=login&ver=2".
 */
public final class RequestParams {
	private String query;

	public RequestParams(String path) {
		int mark = path.indexOf('?');
		query = mark < 0 ? "" : path.substring(mark + 1);
	}

	/**
	 * The value of the named parameter, or null when it is absent.
	 */
	public final String getParam(String name) {
		int start = 0;
		while (start < query.length()) {
			int end = query.indexOf('&', start);
			if (end < 0) end = query.length();
			int equals = query.indexOf('=', start);
			if (equals > start && equals < end && query.substring(start, equals).equals(name)) {
				return query.substring(equals + 1, end);
			}
			start = end + 1;
		}
		return null;
	}
}
