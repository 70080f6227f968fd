/*
 * Holds a name, an ip and a port, each kept as a string.
 */
package com.solmero.webcam

data class MyData (val name: String, val ip: String, val port: String)
