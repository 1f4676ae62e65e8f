/*
 * Keeps statistics in one insertion-ordered map. The String setters store under the names source,
 * query, server and text. The numeric setters store under their own letter, longs for a to e and
 * ints for f to n. The getters a() to i() read those numbers back as long, giving 0 for any never
 * set. toString joins every entry as key=value in order.
 */
package com.pili.pldroid.player;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The playback statistics record: texts and numbers kept under a letter each, listed by toString.
 */
public class a {

    /**
     * A LinkedHashMap lists keys in the order they were first set. Setting a key again changes its
     * value but not its place.
     */
    private final Map<String, Object> kept = new LinkedHashMap<String, Object>();

    /** The source. */
    public void a(String s) {
        kept.put("source", s);
    }

    /** The source's query string. */
    public void b(String s) {
        kept.put("query", s);
    }

    /** The server's address. */
    public void c(String s) {
        kept.put("server", s);
    }

    public void d(String s) {
        // Stored under "text", apart from the number that d(long) keeps under "d".
        kept.put("text", s);
    }

    public void a(long v) {
        kept.put("a", v);
    }

    public void b(long v) {
        kept.put("b", v);
    }

    public void c(long v) {
        kept.put("c", v);
    }

    public void d(long v) {
        kept.put("d", v);
    }

    public void e(long v) {
        kept.put("e", v);
    }

    public void f(int v) {
        // Stored as an Integer. f() still returns it as a long, because number() goes through
        // Number.
        kept.put("f", v);
    }

    public void g(int v) {
        kept.put("g", v);
    }

    public void h(int v) {
        kept.put("h", v);
    }

    public void i(int v) {
        kept.put("i", v);
    }

    public void j(int v) {
        kept.put("j", v);
    }

    public void k(int v) {
        kept.put("k", v);
    }

    public void l(int v) {
        kept.put("l", v);
    }

    public void m(int v) {
        kept.put("m", v);
    }

    public void n(int v) {
        kept.put("n", v);
    }

    public long a() {
        return number("a");
    }

    public long b() {
        return number("b");
    }

    public long c() {
        return number("c");
    }

    public long d() {
        return number("d");
    }

    public long e() {
        return number("e");
    }

    public long f() {
        return number("f");
    }

    public long g() {
        return number("g");
    }

    public long h() {
        return number("h");
    }

    public long i() {
        return number("i");
    }

    private long number(String name) {
        Object value = kept.get(name);
        // Absent keys give 0, and Long and Integer values both widen through longValue. For
        // example, f(7) then f() gives 7L.
        return value == null ? 0 : ((Number) value).longValue();
    }

    @Override
    public String toString() {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, Object> entry : kept.entrySet()) {
            if (line.length() > 0) {
                // Separates entries but starts with none, so a(" x") then a(5L) prints "source= x,
                // a=5".
                line.append(", ");
            }
            line.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return line.toString();
    }
}
