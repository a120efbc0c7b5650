// Stand-in for PlaceHolderView's @Layout (com.sam.placer.annotations): marks the row layout (a layout resource) of a PlaceHolderView holder class.
package com.sam.placer.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Layout {
    int value();
}
