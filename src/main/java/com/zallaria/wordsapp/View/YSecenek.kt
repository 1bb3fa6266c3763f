package com.zallaria.wordsapp.View

// Şıkları yöneten basit bir yardımcı sınıf.
data class YSecenek(var id: Int, var cevap: String)
