package ru.brivoro.app.ui

// Тип содержимого элемента списка по умолчанию: всегда null.
object MapsItemNullContentType : (Any?) -> Any? { override fun invoke(item: Any?) = null }
