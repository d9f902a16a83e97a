// Stand-in for the Du ad SDK's load error: no ad server, so the stand-in never fails.
package com.duapps.ad;

public class a_2 {
}
