package com.example.fytfiles

/** One app of the library, as apps.json lists it; the property names are its keys. */
data class AppData(
    val name: String,
    val author: String,
    val icon: String,
    val website: String,
    val description: String,
    val versions: List<VersionData>
) {
    var isExpanded = false
    var selectedVersionIndex = 0
    val selectedVersion: VersionData get() = versions[selectedVersionIndex]

    data class VersionData(
        val version: String,
        val type: String,
        val url: String,
        val dependencies: List<FileData>,
        val extensions: List<FileData>
    )

    /** A dependency or an extension of a version. */
    data class FileData(val name: String, val url: String, val type: String)
}
