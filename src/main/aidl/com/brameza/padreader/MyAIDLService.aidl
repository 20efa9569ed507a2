package com.brameza.padreader;

interface MyAIDLService {
    byte[] decode(in byte[] wlt);
}
