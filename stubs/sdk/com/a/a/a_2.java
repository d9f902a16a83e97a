// Stand-in for the crash reporting kit: no crash report server.
package com.a.a;

public class a_2 {
}
