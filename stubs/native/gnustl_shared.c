/*
 * Stand-in for libgnustl_shared, the old NDK's C++ runtime that ffplayerlib loads before
 * libffplayer: an empty library, since libffplayer is C.
 */
