package com.bribenor.scanner.model

/**
 * One endpoint of the recognition web API.
 */
class Image2Txt(val url: String, val typeName: String, val type: Int)
