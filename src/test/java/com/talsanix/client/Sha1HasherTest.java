package com.talsanix.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Sha1HasherTest {
    @Test
    public void hashesToLowerCaseHex() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1Hasher.sha1Hex("abc"));
    }
}
