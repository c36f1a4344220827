/*
 * Filter modes whose constant names are passed verbatim to aspell's --mode option.
 */
package com.gallatix.mojo.aspell;

public enum Mode {
	none, url, email, sgml, tex;
}
