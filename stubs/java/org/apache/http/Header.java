// Stand-in for Apache HttpCore's Header (gone from Android's framework): the type of the loopj stand-in's
// header arrays; the app reads no header.
package org.apache.http;

/**
 * Empty here, unlike HttpCore's Header, which declares getName, getValue and getElements.
 */
public interface Header {
}
