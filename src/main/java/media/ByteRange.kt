package media

/** The part of a resource a segment takes (EXT-X-BYTERANGE): [length] bytes from [offset]; 0 means all. */
data class ByteRange(val length: Int, val offset: Int)
