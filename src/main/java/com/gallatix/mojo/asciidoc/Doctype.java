/*
 * Asciidoc document types; the chosen constant's name becomes the --doctype value.
 */
package com.gallatix.mojo.asciidoc;

public enum Doctype {
    article,
    book,
    manpage
}
