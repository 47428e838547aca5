/*
 * Registers the BDA and BDAListener classes as script types when the library is enabled.
 */
package me.talnevex.bda;

import me.talnevex.api.LibraryBase;
import me.talnevex.bda.listener.BDAListener;
import me.talnevex.runtime.Environment;

public final class BDALib extends LibraryBase {
    @Override
    public void onEnable(Environment env) {
        registerClass(env, BDA.class);
        registerClass(env, BDAListener.class);
    }
}
