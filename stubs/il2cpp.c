/*
 * Stand-in for Unity's il2cpp runtime library, which hosts this SDK in a game and is not rebuilt
 * here. It holds nothing: it only lets System.loadLibrary("il2cpp") find a library to load.
 */
