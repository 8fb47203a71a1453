// Stand-in for the Volcengine video engine (com.ss.ttvideoengine), which no public registry serves:
// a media source, known by its video id.
package com.ss.ttvideoengine.source;

public interface Source {
    String vid();
}
