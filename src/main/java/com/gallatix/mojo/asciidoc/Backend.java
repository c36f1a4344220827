/*
 * Asciidoc backends the goal accepts; the chosen constant's name becomes the --backend value.
 */
package com.gallatix.mojo.asciidoc;

public enum Backend {
    docbook,
    docbook45,
    html,
    html4,
    html5,
    xhtml11,
    latex
}
