/*
 * Lists three modes, which no code shown here reads.
 */
package org.prirerel.mapyourtown;

enum SearchMode {
    First50,
    ByOneLetter,
    All
}
