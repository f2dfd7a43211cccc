/*
 * Holds shared HTTP constants for other classes: lowercase header names, raw byte sequences for
 * scanning messages, regular-expression fragments for HTML and authentication headers, and lookup
 * maps keyed by file extension. The static block fills the maps with built-in extensions. It then
 * adds any extensions listed in conf/resources.txt to three of the maps. Finally it assembles
 * HTML_RESOURCE_PATTERN from fixed pieces plus the value and spacing fragments declared above. All
 * of this runs once at class initialization, and every field is public, static and non-final, so
 * any class can replace or extend it afterwards.
 */
package telleRa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.StringTokenizer;

public class HttpPatterns {

	public static byte[] COLON_BYTES = new byte[] {':'};
	/**
	 * Lowercase header names mapped to true, filled in the static block with ten names, among them
	 * set-cookie2, which has no string constant here; lookups are case-sensitive, so a caller must
	 * lowercase a name before testing it.
	 */
	public static HashMap<String, Boolean> HOP_BY_HOP_HEADERS = new HashMap<String, Boolean>();

	public static String CONNECTION_HEADER = "connection";
	public static String CONTENT_LENGTH_HEADER = "content-length";
	public static String TRANSFER_ENCODING_HEADER = "transfer-encoding";
	public static String CONTENT_ENCODING_HEADER = "content-encoding";
	public static String LOCATION_HEADER = "location";
	public static String DATE_HEADER = "date";
	public static String CONTENT_TYPE_HEADER = "content-type";
	public static String SET_COOKIE_HEADER = "set-cookie";
	public static String WWW_AUTHENTICATE_HEADER = "www-authenticate";
	public static String PROXY_AUTHENTICATE_HEADER = "proxy-authenticate";

	/**
	 * These hold only the trailing lowercase letters of each header name plus its colon; the
	 * leading letters left out are the ones where the capitalized and lowercase spellings differ,
	 * so comparing on these bytes alone treats Content-Length and content-length alike.
	 */
	public static byte[] CONTENT_LENGTH_TAIL_BYTES = new byte[] {'e','n','g','t','h',':'};
	public static byte[] CONTENT_ENCODING_TAIL_BYTES = new byte[] {'n','c','o','d','i','n','g',':'};
	public static byte[] CONTENT_TYPE_TAIL_BYTES = new byte[] {'y','p','e',':'};

	public static byte[] CRLF_BYTES = new byte[] {'\r','\n'};
	public static byte[] HEADER_END_BYTES = new byte[] {'\r','\n','\r','\n'};
	/**
	 * A zero-size chunk followed by an empty line, which ends a body sent with chunked transfer
	 * encoding.
	 */
	public static byte[] CHUNK_END_BYTES = new byte[] {'0','\r','\n','\r','\n'};
	public static byte[] SPACE_BYTES = new byte[] {' '};
	public static byte[] HOST_HEADER_BYTES = new byte[] {'H','o','s','t'};
	public static byte[] HTTP_VERSION_PREFIX_BYTES = new byte[] {'H','T','T','P','/'};
	public static byte[] TEXT_HTML_BYTES = new byte[] {'t','e','x','t','/','h','t','m','l'};
	public static byte[] TEXT_CSS_BYTES = new byte[] {'t','e','x','t','/','c','s','s'};
	public static byte[] TEXT_PLAIN_BYTES = new byte[] {'t','e','x','t','/','p','l','a','i','n'};

	public static byte[] PROXY_CONNECTION_HEADER_BYTES = new byte[] {'P','r','o','x','y','-','C','o','n','n','e','c','t','i','o','n',':'};
	public static byte[] COOKIE_HEADER_BYTES = new byte[] {'C','o','o','k','i','e',':'};
	/**
	 * Built from the array on the previous line, so it must stay declared after it; static fields
	 * are set in source order, and an array declared later would still be null here and make class
	 * initialization throw.
	 */
	public static String COOKIE_HEADER = new String(COOKIE_HEADER_BYTES);
	/**
	 * Like the tail arrays above, it leaves out the first letter, whose case varies between
	 * spellings.
	 */
	public static String COOKIE_HEADER_SUFFIX = "ookie";
	public static byte[] COOKIE_ATTRIBUTE_NAMES_BYTES = new byte[] {'c','o','m','m','e','n','t',',','m','a','x','-','a','g','e',',','e','x','p','i','r','e','s',',','p','a','t','h',',','s','e','c','u','r','e',',','v','e','r','s','i','o','n'};
	public static String COOKIE_ATTRIBUTE_NAMES = new String(COOKIE_ATTRIBUTE_NAMES_BYTES);
	/**
	 * Eight empty strings in one shared public array; a caller that writes into it changes it for
	 * every other user.
	 */
	public static String[] EMPTY_STRINGS = new String[] {"","","","","","","",""};

	/**
	 * Maps store these values as boxed Booleans at the moment of put, so reassigning a flag later
	 * does not change entries already stored.
	 */
	public static boolean ENABLED_FLAG = true;
	public static boolean DISABLED_FLAG = false;

	public static HashMap<String, Boolean> CACHEABLE_EXTENSIONS = new HashMap<String, Boolean>();
	/**
	 * Maps an extension to 1 for js and css and to 0 for the other types listed; an extension that
	 * is not present gives null from get, not 0.
	 */
	public static HashMap<String, Integer> TYPE_FLAGS = new HashMap<String, Integer>();
	/**
	 * Unlike CACHEABLE_EXTENSIONS, this set leaves out js, xml, ini, m3u8 and f4m.
	 */
	public static HashMap<String, Boolean> STATIC_ASSET_TYPES = new HashMap<String, Boolean>();
	/**
	 * Holds every key of STREAM_MANIFEST_TYPES as well; keys such as ism/Manifest contain a slash,
	 * so they can only match a lookup key that includes a path segment, not a bare extension.
	 */
	public static HashMap<String, Boolean> STREAM_MEDIA_TYPES = new HashMap<String, Boolean>();
	public static HashMap<String, Boolean> STREAM_MANIFEST_TYPES = new HashMap<String, Boolean>();

	/**
	 * Regex text, lowercase, for a base tag with an href attribute, capturing the href value up to
	 * whitespace in group 1, quotes included; the classes exclude < and > (and the pipe, literal
	 * inside a class) so a match cannot run past one tag.
	 */
	public static byte[] HTML_LINK_PATTERN_BYTES = new byte[] {'<','[','^','<','|','>',']','*','b','a','s','e','\\','s','+','[','^','<','|','>',']','*','h','r','e','f','[','^','<','|','>','|','=',']','*','=','(','[','^','<','|','>','|','\\','s',']','*',')','\\','s','*',
		'[','^','<','|','>',']','*','>',};
	/**
	 * Regex for the parameters realm, nonce, qop, algorithm, opaque and nextnonce of HTTP Digest
	 * authentication: group 1 is the name, group 2 a double-quoted value without its quotes, group
	 * 3 an unquoted value, which must be followed by optional commas or semicolons and then a
	 * whitespace character; for example qop=auth, followed by a space gives qop and auth.
	 */
	public static byte[] HTML_ATTR_PATTERN_BYTES = new byte[] {'(','r','e','a','l','m','|','n','o','n','c','e','|','q','o','p','|','a','l','g','o','r','i','t','h','m','|','o','p','a','q','u','e','|','n','e','x','t','n','o','n','c','e',')','\\','s','*','=','\\','s','*',
		'(','?',':','\"','(','[','^','\"',']','*',')','\"','|','(','[','^','\\','s','|','\"',',',';',']','+',')','[',',',';',']','*','\\','s',')' };
	public static String HTML_ATTR_PATTERN = new String(HTML_ATTR_PATTERN_BYTES);
	/**
	 * Fragment for = and an attribute value with three capture groups: a double-quoted value, a
	 * single-quoted value, or an unquoted value not starting with a quote, whitespace, > or
	 * backslash that must be followed by whitespace or >; for example src='a.png' fills only the
	 * second group with a.png.
	 */
	public static byte[] HTML_VALUE_PATTERN_BYTES = new byte[] {'\\','s','*','=','\\','s','*','(','?',':','\"','(','[','^','\"',']','*',')','\"','|','\'','(','[','^','\'',']','*',')','\'','|','(','[','^','\"','\'','\\','s','>','\\','\\',']','[','^','\\','s','>',']','*',')','(','?','=','[','\\','s','>',']',')',')'};
	/**
	 * Fragment for the space before an attribute: one whitespace character, optionally followed by
	 * other tag text ending in whitespace, so the wanted attribute need not be the first one.
	 */
	public static byte[] HTML_SPACE_PATTERN_BYTES = new byte[] {'\\','s','(','?',':','[','^','>',']','*','\\','s',')','?'};
	/**
	 * Assigned by the static block below; this initializer must stay above the block, or its null
	 * would overwrite the built pattern.
	 */
	public static String HTML_RESOURCE_PATTERN = null;

	static {
		// Every step shares one try whose catch ignores all exceptions, so a failure part way
		// leaves later maps unfilled and HTML_RESOURCE_PATTERN null, with no error reported.
		try {

			HOP_BY_HOP_HEADERS.put("content-length", ENABLED_FLAG);
			HOP_BY_HOP_HEADERS.put("connection", ENABLED_FLAG);
			HOP_BY_HOP_HEADERS.put("transfer-encoding", ENABLED_FLAG);
			HOP_BY_HOP_HEADERS.put("content-encoding", ENABLED_FLAG);
			HOP_BY_HOP_HEADERS.put("location", ENABLED_FLAG);
			HOP_BY_HOP_HEADERS.put("content-type", ENABLED_FLAG);
			HOP_BY_HOP_HEADERS.put("set-cookie", ENABLED_FLAG);
			HOP_BY_HOP_HEADERS.put("set-cookie2", ENABLED_FLAG);
			HOP_BY_HOP_HEADERS.put("www-authenticate", ENABLED_FLAG);
			HOP_BY_HOP_HEADERS.put("proxy-authenticate", ENABLED_FLAG);

			TYPE_FLAGS.put("js", 1);
			TYPE_FLAGS.put("css", 1);
			TYPE_FLAGS.put("ico", 0);
			TYPE_FLAGS.put("jpg", 0);
			TYPE_FLAGS.put("gif", 0);
			TYPE_FLAGS.put("png", 0);
			TYPE_FLAGS.put("jpeg", 0);
			TYPE_FLAGS.put("bmp", 0);
			TYPE_FLAGS.put("tiff", 0);
			TYPE_FLAGS.put("x-png", 0);
			TYPE_FLAGS.put("x-bmp", 0);
			TYPE_FLAGS.put("x-ms-bmp", 0);
			TYPE_FLAGS.put("psd", 0);
			TYPE_FLAGS.put("eot", 0);
			TYPE_FLAGS.put("woff", 0);
			TYPE_FLAGS.put("ttf", 0);

			CACHEABLE_EXTENSIONS.put("js", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("ico", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("ico", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("jpg", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("jpg", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("gif", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("gif", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("png", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("png", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("jpeg", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("jpeg", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("bmp", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("bmp", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("tiff", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("tiff", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("x-png", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("x-png", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("x-bmp", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("x-bmp", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("x-ms-bmp", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("x-ms-bmp", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("psd", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("psd", ENABLED_FLAG);

			CACHEABLE_EXTENSIONS.put("xml", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("swf", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("swf", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("ini", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("ts", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("ts", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("m3u8", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("f4m", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("flv", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("flv", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("wmv", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("wmv", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("wma", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("wma", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("ismv", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("ismv", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("isma", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("isma", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("mp4", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("mp4", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("avi", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("avi", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("f4v", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("f4v", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("ogv", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("ogv", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("jar", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("jar", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("class", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("class", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("rar", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("rar", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("zip", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("zip", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("tar", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("tar", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("gz", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("gz", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("exe", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("exe", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("bin", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("bin", ENABLED_FLAG);

			CACHEABLE_EXTENSIONS.put("eot", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("eot", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("svg", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("svg", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("woff", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("woff", ENABLED_FLAG);
			CACHEABLE_EXTENSIONS.put("ttf", ENABLED_FLAG);
			STATIC_ASSET_TYPES.put("ttf", ENABLED_FLAG);

			STREAM_MANIFEST_TYPES.put("m3u8", ENABLED_FLAG);
			STREAM_MANIFEST_TYPES.put("ism", ENABLED_FLAG);
			STREAM_MANIFEST_TYPES.put("isml", ENABLED_FLAG);
			STREAM_MANIFEST_TYPES.put("ism/Manifest", ENABLED_FLAG);
			STREAM_MANIFEST_TYPES.put("isml/Manifest", ENABLED_FLAG);
			STREAM_MANIFEST_TYPES.put("f4m", ENABLED_FLAG);

			STREAM_MEDIA_TYPES.put("m3u8", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("f4m", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("ism", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("isml", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("ism/Manifest", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("isml/Manifest", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("mpeg", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("mpg", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("mkv", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("m4v", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("mov", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("avi", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("flv", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("mp4", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("f4v", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("rar", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("zip", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("gz", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("tar", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("exe", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("bin", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("wmv", ENABLED_FLAG);
			STREAM_MEDIA_TYPES.put("wma", ENABLED_FLAG);

			// Relative path, resolved against the process working directory; when the file is
			// absent only the built-in entries apply.
			File resourcesFile = new File("conf/resources.txt");
			if(resourcesFile.exists()) {
				// A read failure here is ignored on its own, keeping the built-in entries and
				// letting the pattern below still be built.
				try {
					byte[] myData = NetUtil.getDataFromFile(resourcesFile.getAbsolutePath(), 0);
					String myResources = new String(myData);
					// A leading comment line is dropped up to its line end, the whole text when it
					// has none.
					if(myResources.trim().startsWith("#")) {
						int myEol = myResources.indexOf("\n", myResources.indexOf("#"));
						myResources = myEol < 0 ? "" : myResources.substring(myEol + 1);
					}
					// Tokens are split on commas, semicolons, CR, LF and spaces, and are kept as
					// written, with no lowercasing or dot removal; each goes into three maps but
					// not STREAM_MANIFEST_TYPES or TYPE_FLAGS, so a text "mkv, webm" adds mkv and
					// webm, and a repeated token just stores true again.
					StringTokenizer myTokens = new StringTokenizer(myResources, ",;\r\n ");
					while(myTokens.hasMoreTokens()) {
						String myExtension = myTokens.nextToken();
						CACHEABLE_EXTENSIONS.put(myExtension, ENABLED_FLAG);
						STATIC_ASSET_TYPES.put(myExtension, ENABLED_FLAG);
						STREAM_MEDIA_TYPES.put(myExtension, ENABLED_FLAG);
					}
				}
				catch(Exception ignore) {}
			}

			// 1122 is only the initial capacity; the buffer grows if the pattern is longer.
			ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream(1122);
			// The pattern opens with < and optional spaces, then one non-capturing group of
			// alternatives that stays open until the LINK piece; the alternative written here
			// consumes a whole HTML comment.
			imageBuffer.write(new byte[] {'<','\\','s','*','(','?',':','!','-','-','.','*','?','-','-','>'}); // skip comments
			// Tag and attribute names are uppercase, so the pattern matches lowercase markup only
			// when compiled case-insensitive; each use of the value fragment adds three more
			// capture groups, so a caller must check which group is non-null.
			imageBuffer.write(new byte[] {'|','B','A','S','E'});
			imageBuffer.write(HTML_SPACE_PATTERN_BYTES);
			imageBuffer.write(new byte[] {'H','R','E','F'});
			imageBuffer.write(HTML_VALUE_PATTERN_BYTES);
			imageBuffer.write(new byte[] {'|','(','?',':','I','M','G','|','S','C','R','I','P','T','|','F','R','A','M','E','|','I','F','R','A','M','E','|','B','G','S','O','U','N','D','|','F','R','A','M','E',')',});
			imageBuffer.write(HTML_SPACE_PATTERN_BYTES);
			imageBuffer.write(new byte[] {'S','R','C'});
			imageBuffer.write(HTML_VALUE_PATTERN_BYTES);
			imageBuffer.write(new byte[] {'|','A','P','P','L','E','T'});
			imageBuffer.write(HTML_SPACE_PATTERN_BYTES);
			// CODE(?:BASE)? covers both the code and codebase attributes of APPLET.
			imageBuffer.write(new byte[] {'C','O','D','E','(','?',':','B','A','S','E',')','?',});
			imageBuffer.write(HTML_VALUE_PATTERN_BYTES);
			imageBuffer.write(new byte[] {'|','(','?',':','E','M','B','E','D','|','O','B','J','E','C','T',')',});
			imageBuffer.write(HTML_SPACE_PATTERN_BYTES);
			imageBuffer.write(new byte[] {'(','?',':','S','R','C','|','C','O','D','E','B','A','S','E',')',});
			imageBuffer.write(HTML_VALUE_PATTERN_BYTES);
			imageBuffer.write(new byte[] {'|','(','?',':','B','O','D','Y','|','T','A','B','L','E','|','T','R','|','T','D',')',});
			imageBuffer.write(HTML_SPACE_PATTERN_BYTES);
			imageBuffer.write(new byte[] {'B','A','C','K','G','R','O','U','N','D',});
			imageBuffer.write(HTML_VALUE_PATTERN_BYTES);
			// Matches tag text before a quoted style attribute whose value holds url() with a
			// quoted argument; its own group captures the URL without quotes, so
			// style="background:url('b.png')" gives b.png.
			imageBuffer.write(new byte[] {'|','[','^','<',']','+','?','S','T','Y','L','E','\\','s','*','=','[','\'','\"',']','.','*','?','U','R','L','\\','(','\\','s','*','[','\'','\"',']','(','.','+','?',')','[','\'','\"',']','\\','s','*','\\',')',});
			imageBuffer.write(new byte[] {'|','I','N','P','U','T','(','?',':',});
			imageBuffer.write(HTML_SPACE_PATTERN_BYTES);
			imageBuffer.write(new byte[] {'(','?',':','S','R','C',});
			imageBuffer.write(HTML_VALUE_PATTERN_BYTES);
			// {2,} repeats the spacing-plus-attribute group, so an INPUT tag matches only when at
			// least two of these attributes are found, for example SRC together with TYPE=image.
			imageBuffer.write(new byte[] {'|','T','Y','P','E','\\','s','*','=','\\','s','*','(','?',':','\"','i','m','a','g','e','\"','|','\'','i','m','a','g','e','\'','|','i','m','a','g','e','(','?','=','[','\\','s','>',']',')',')',')',')','{','2',',','}',});
			imageBuffer.write(new byte[] {'|','L','I','N','K','(','?',':'});
			imageBuffer.write(HTML_SPACE_PATTERN_BYTES);
			imageBuffer.write(new byte[] {'(','?',':','H','R','E','F',});
			imageBuffer.write(HTML_VALUE_PATTERN_BYTES);
			// The same two-attribute rule applies to LINK with HREF and REL=stylesheet; the last
			// parenthesis closes the group opened after < in the first piece.
			imageBuffer.write(new byte[] {'|','R','E','L','\\','s','*','=','\\','s','*','(','?',':','\"','s','t','y','l','e','s','h','e','e','t','\"','|','\'','s','t','y','l','e','s','h','e','e','t','\'','|','s','t','y','l','e','s','h','e','e','t','(','?','=','[','\\','s','>',']',')',')',')',')','{','2',',','}',')'});
			// This alternative lies outside that group, so it needs no <: it matches :url(...)
			// anywhere, capturing the text between the parentheses when it has no whitespace,
			// parenthesis or pipe, quotes kept; background:url(x.png) gives x.png.
			imageBuffer.write(new byte[] {'|','\\','s','*',':','u','r','l','[','(',']','(','[','^','(','|',')','|','\\','s',']','*','[','^','(','|',')','|','\\','s',']','*',')','[',')',']','\\','s','*'});
			HTML_RESOURCE_PATTERN = new String(imageBuffer.toByteArray());
			// Dropping the reference lets the buffer be garbage collected; the pattern text lives
			// on in the String.
			imageBuffer = null;
		}
		catch(Exception ignore) {}
	} // static

}
