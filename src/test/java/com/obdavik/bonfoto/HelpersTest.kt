/*
 * Tests helpers one at a time without launching the app: how Retrofit error bodies are mapped, the
 * header ApiInterceptor adds, cancelling through ApiClient, opening links and the free-space
 * checks of DeviceInfoHelper.
 */
package com.obdavik.bonfoto

import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.blankj.utilcode.util.Utils
import com.obdavik.bonfoto.logic.API.ApiClient
import com.obdavik.bonfoto.logic.API.ApiInterceptor
import com.obdavik.bonfoto.logic.engines.UserService
import com.obdavik.bonfoto.logic.models.responseError
import com.obdavik.bonfoto.shared.helper.DeviceInfoHelper
import com.obdavik.bonfoto.shared.helper.ExternalLinksHelper
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import retrofit2.Response
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    private fun errorResponse(code: Int, type: String, body: String): Response<Any> =
        Response.error(code, ResponseBody.create(MediaType.parse(type), body))

    @Test
    fun errorBodiesBecomeResponseErrors() {
        // A JSON body with an error object supplies the title and description directly. A non-JSON
        // body falls back to a generic title and a description that carries the status code, 502
        // here. A successful response has no error at all.
        val json = errorResponse(409, "application/json", """{"error": {"errorTitle": "T", "errorMessage": "M"}}""")
        val error = json.responseError!!
        assertEquals("T" to "M", error.title to error.description)

        val page = errorResponse(502, "text/html", "<html>Bad gateway</html>")
        val generic = page.responseError!!
        assertEquals("Unknown Error", generic.title)
        assertEquals("The request resulted in an error with the response code: 502", generic.localizedDescription)

        assertNull(Response.success("ok").responseError)
    }

    @Test
    fun requestsCarryTheJsonContentType() {
        backend
        var sent: Request? = null
        // The network interceptor runs after ApiInterceptor, so the request it records is the one
        // actually sent, with the Content-Type the app adds.
        val client = OkHttpClient.Builder()
            .addInterceptor(ApiInterceptor())
            .addNetworkInterceptor { chain -> chain.request().also { sent = it }.let(chain::proceed) }
            .build()
        client.newCall(Request.Builder().url("http://localhost/public/api/config").build()).execute().close()
        assertEquals("application/json;charset=UTF-8", sent!!.header("Content-Type"))
    }

    @Test
    fun cancelAllRequestsCancelsWhatIsRunning() {
        backend
        // A loopback socket with backlog 1 that never accepts or answers keeps the call hanging.
        // After 300 ms lets it start, cancelAllRequests must end it with an IOException within 5
        // seconds.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val service = ApiClient.instance.createService(UserService::class.java, "http://localhost:${silent.localPort}/")
            var failure: Throwable? = null
            service.getUserData(1).subscribeOn(Schedulers.io()).subscribe({}, { failure = it })
            Thread.sleep(300)
            ApiClient.instance.cancelAllRequests()
            val end = System.currentTimeMillis() + 5000
            while (failure == null && System.currentTimeMillis() < end) Thread.sleep(20)
            assertTrue(failure is IOException)
        }
    }

    @Test
    fun openUrlStartsAViewer() {
        // ExternalLinksHelper runs with utilcode's Utils initialised, and the link must arrive as
        // an ACTION_VIEW intent carrying the same URI.
        Utils.init(RuntimeEnvironment.getApplication())
        ExternalLinksHelper().openUrl("https://example.com/kushtet")
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.com/kushtet"), started.data)
    }

    @Test
    fun freeSpaceIsMeasured() {
        val storage = Environment.getExternalStorageDirectory()
        ShadowStatFs.registerStats(storage, 100_000, 50_000, 30_000)
        // With 4096-byte blocks, 30,000 free blocks give 122,880,000 bytes, which counts as
        // enough. 25,000 blocks give 102,400,000 bytes, which does not, so the helper's threshold
        // lies between the two.
        assertEquals(4096L * 30_000, DeviceInfoHelper().deviceRemainingFreeSpaceInBytes())
        assertTrue(DeviceInfoHelper().deviceHasEnoughStorage())

        ShadowStatFs.registerStats(storage, 100_000, 50_000, 25_000)
        assertFalse(DeviceInfoHelper().deviceHasEnoughStorage())
    }
}
