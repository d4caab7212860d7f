/*
 * Checks RetrofitUtil's two body builders without a network. The JSON body is written into an okio
 * Buffer and must be an object whose only key is data. The file part must use the field name file
 * and carry the file's own name.
 */
package com.dravevel.daqsoftdemo.retrofit

import java.io.File
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class RetrofitUtilTest {
    @Test
    fun bodiesCarryTheDataFieldAndTheFile() {
        val body = RetrofitUtil.myRequestBody("x")
        val json = Buffer().also { body.writeTo(it) }.readUtf8()
        assertEquals("application/json; charset=utf-8", body.contentType().toString())
        assertEquals(listOf("data"), JSONObject(json).keys().asSequence().toList())
        val file = File.createTempFile("photo", ".png")
        val part = RetrofitUtil.myFileRequestBody(file.path)
        assertEquals("form-data; name=\"file\"; filename=\"${file.name}\"", part.headers()!!.get("Content-Disposition"))
    }
}
