package com.bribenor.scanner.net

import com.bribenor.scanner.model.Image2Txt
import java.net.URL

/**
 * Settings of the recognition web API; requests go to host with the endpoint's path.
 */
object Url {
    var host = "https://aip.baidubce.com"
    var apiKey = ""
    var secretKey = ""

    fun of(image2Txt: Image2Txt) = host + URL(image2Txt.url).path

    fun getGeneral_basic() = Image2Txt("https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic", "文字", 1)
}
