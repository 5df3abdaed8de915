package com.lanrino.ioioscript;

/** An object that the script can see: the bridge gives it its script-side id. */
public interface IBase {
    void SetId(String id);
}
