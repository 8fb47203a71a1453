package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

/**
 * A call back from a module into the program that wants an answer: a bundle for a command in
 * map, or an object.
 */
public interface BackCallable {

    Bundle onReply(Bundle map, Object... data);

    Object onReplyObject(Bundle map, Object... data);
}
