package com.torbedor.app.net.api

/** HTTP request methods an IHttpBuilder can send. */
enum class Method {
    GET,
    POST,
    HEAD,
    PUT,
    DELETE,
}
