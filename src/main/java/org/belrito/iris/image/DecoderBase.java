/*
 * Empty abstract base that BitmapDecoder extends; it declares no members.
 */
package org.belrito.iris.image;

public abstract class DecoderBase {

}
