// Stand-in for the writing board's device library: a board that a scan found.
package com.zxyb.zxybbaselib.c.a;

public class a {
    private final String name;
    private final String address;

    public a(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
