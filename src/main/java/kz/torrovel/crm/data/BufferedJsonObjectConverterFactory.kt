package kz.torrovel.crm.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Reads a JsonObject response body whole and parses it with JsonParser; any other return type gets
 * null, so the next factory (Gson) handles it.
 */
object BufferedJsonObjectConverterFactory : Converter.Factory() {
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit,
    ): Converter<ResponseBody, *>? {
        if (type != JsonObject::class.java) return null
        return Converter<ResponseBody, JsonObject> { body ->
            body.use { JsonParser.parseString(it.string()).asJsonObject }
        }
    }
}
