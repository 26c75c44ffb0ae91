package com.dorrafen.guitar.song.accompaniment
