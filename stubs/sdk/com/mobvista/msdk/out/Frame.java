// Stand-in for the Mobvista ad frame: no ad server, so no frames are ever loaded.
package com.mobvista.msdk.out;

public class Frame {
}
