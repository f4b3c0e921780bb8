/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on the JDK's own
 * com.sun.net.httpserver, serving under /public/api/ the routes the app's UserService and
 * ConfigEngineService call; login reads its fields from the form body. Users live in memory;
 * uploads are kept on disk.
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class BackendServer(
    port: Int = 80,
    private val configFile: File = File("stubs/backend/config.json"),
    /** Each upload gets a folder of its own under this one. */
    private val uploadsDirectory: File = File("target/backend-uploads")
) {
    private class User(
        val id: Int, var name: String, var lastName: String, var email: String, var phone: String,
        var address: String, var city: String, val termsCondition: Int, val password: String
    )

    private class HttpError(val status: Int, val title: String, message: String) : Exception(message)

    private val gson = Gson()
    private val users = mutableListOf<User>()
    private var uploadCount = 0

    /** The folder of the latest upload kept. */
    var lastUpload: File? = null
        private set
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/public/api/") { exchange ->
            val answer = try {
                synchronized(this) { route(exchange) }
            } catch (error: HttpError) {
                error.status to """{"error": ${gson.toJson(mapOf("errorTitle" to error.title, "errorMessage" to error.message))}}"""
            }
            val bytes = answer.second.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(answer.first, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): BackendServer {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path.removePrefix("/public/api/").split("/")
        val query = parameters(exchange.requestURI.rawQuery)
        return when (exchange.requestMethod to path[0]) {
            "GET" to "config" -> 200 to configFile.readText()
            "POST" to "register" -> 200 to register(exchange.requestBody.readBytes().decodeToString())
            "POST" to "login" -> {
                val form = parameters(exchange.requestBody.readBytes().decodeToString())
                val user = users.find { it.email == form["email"] && it.password == form["password"] }
                    ?: throw HttpError(401, "Kyçja dështoi", "Email-i ose fjalëkalimi është gabim!")
                200 to userJson(user)
            }
            "PUT" to "editData" -> {
                val user = findUser(path)
                user.name = required(query, "name")
                user.lastName = required(query, "lastName")
                user.phone = required(query, "phone")
                user.city = query["city"] ?: ""
                user.address = required(query, "address")
                user.email = required(query, "email")
                200 to "true"
            }
            "GET" to "userData" -> 200 to userJson(findUser(path))
            "POST" to "product", "POST" to "not_registered_user_data" -> 200 to upload(path[0], exchange)
            else -> throw HttpError(404, "Gabim", "Nuk ekziston: ${exchange.requestMethod} ${exchange.requestURI.path}")
        }
    }

    private fun register(body: String): String {
        val json = gson.fromJson(body, JsonObject::class.java)
        val fields = listOf("name", "lastName", "phone", "address", "city", "email", "password")
            .associateWith { json.get(it)?.asString ?: "" }
        val email = fields.getValue("email")
        if (users.any { it.email == email }) {
            throw HttpError(409, "Regjistrimi dështoi", "Ky email është i regjistruar: $email")
        }
        val user = User(
            users.size + 1, fields.getValue("name"), fields.getValue("lastName"), email, fields.getValue("phone"),
            fields.getValue("address"), fields.getValue("city"), json.get("termsCondition")?.asInt ?: 0,
            fields.getValue("password")
        )
        users.add(user)
        return userJson(user)
    }

    private fun findUser(path: List<String>): User {
        val id = path.getOrNull(1)?.toIntOrNull()
        return users.find { it.id == id } ?: throw HttpError(404, "Gabim", "Përdoruesi nuk ekziston: ${path.getOrNull(1)}")
    }

    private fun userJson(user: User) = gson.toJson(
        mapOf(
            "id" to user.id, "name" to user.name, "lastName" to user.lastName, "email" to user.email,
            "phone" to user.phone, "address" to user.address, "city" to user.city,
            "termsCondition" to user.termsCondition
        )
    )

    /**
     * Keeps each file part as <part name>.zip and the other fields in fields.json. A product
     * upload must name a registered user.
     */
    private fun upload(route: String, exchange: HttpExchange): String {
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (!contentType.startsWith("multipart/form-data") || boundary.isEmpty()) {
            throw HttpError(400, "Gabim", "Pritej multipart/form-data")
        }
        val fields = linkedMapOf<String, String>()
        val files = linkedMapOf<String, ByteArray>()
        for ((headers, content) in multipartParts(exchange.requestBody.readBytes(), boundary)) {
            val name = Regex("""name="([^"]*)"""").find(headers)?.groupValues?.get(1) ?: continue
            if (headers.contains("filename=")) files[name] = content else fields[name] = content.decodeToString()
        }
        if (route == "product") {
            findUser(listOf(route, fields["user_id"] ?: ""))
        }
        val folder = File(uploadsDirectory, "$route-${++uploadCount}")
        folder.mkdirs()
        files.forEach { (name, content) -> File(folder, "$name.zip").writeBytes(content) }
        File(folder, "fields.json").writeText(gson.toJson(fields))
        lastUpload = folder
        return """{"success": true}"""
    }

    private fun multipartParts(body: ByteArray, boundary: String): List<Pair<String, ByteArray>> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.map { part ->
            val headerEnd = part.indexOf("\r\n\r\n")
            val headers = part.substring(0, headerEnd)
            val content = part.substring(headerEnd + 4).removeSuffix("\r\n")
            headers to content.toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun parameters(rawQuery: String?): Map<String, String> =
        rawQuery?.split("&")?.filter { it.isNotEmpty() }?.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        } ?: emptyMap()

    private fun required(query: Map<String, String>, name: String): String =
        query[name]?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "Gabim", "Mungon fusha: $name")
}

/** Starts the stand-in on port 80 (or the first argument) of this machine's loopback. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 80
    BackendServer(port).start()
    println("Backend stand-in on http://localhost:$port/public/api/")
}
