/*
 * A directory-listing filter that accepts names fully matching the given regular expression.
 */
import java.io.File;
import java.io.FilenameFilter;

class WildcardFilter implements FilenameFilter {

	private String wildcard;

	public WildcardFilter(String wildcard) {
		this.wildcard = wildcard;
	}

	@Override
	public boolean accept(File cur, String name) {
		return name.matches(wildcard);
	}
}
