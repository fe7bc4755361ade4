// Stand-in wiring for tests and runs: holds the backend stand-in (replaces the real server and the
// cloud object store) and routes the app's object-store hosts to it.
package stubs

import okhttp3.Interceptor

object Stubs {
    val backend = Backend()

    fun start() = backend.start()

    /** 把对象存储（源站与 CDN）的请求改发到替身的 /cos/ 下，其余请求原样放行。 */
    val routing: Interceptor = Interceptor { chain ->
        val req = chain.request()
        val host = req.url.host
        if (!host.endsWith(".myqcloud.com") && host != "cos.cdn-host.example") return@Interceptor chain.proceed(req)
        val url = req.url.newBuilder().scheme("http").host("127.0.0.1").port(Backend.PORT)
            .encodedPath("/cos" + req.url.encodedPath).build()
        chain.proceed(
            req.newBuilder().url(url)
                .header("X-Original-Host", req.header("Host") ?: host)
                .header("Host", "127.0.0.1:${Backend.PORT}")
                .build(),
        )
    }
}
