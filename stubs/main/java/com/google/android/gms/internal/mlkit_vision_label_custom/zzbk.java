// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

import java.util.AbstractList;

/** An immutable list. */
public final class zzbk<E> extends AbstractList<E> {
    private final Object[] elements;

    private zzbk(Object... elements) {
        this.elements = elements;
    }

    public static <E> zzbk<E> zzj() {
        return new zzbk<>();
    }

    public static <E> zzbk<E> zzk(E e1) {
        return new zzbk<>(e1);
    }

    public static <E> zzbk<E> zzl(E e1, E e2) {
        return new zzbk<>(e1, e2);
    }

    public static <E> zzbk<E> zzm(E e1, E e2, E e3) {
        return new zzbk<>(e1, e2, e3);
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index) {
        return (E) elements[index];
    }

    @Override
    public int size() {
        return elements.length;
    }
}
