// Stand-in for PlaceHolderView's @Position (com.sam.placer.annotations): marks the int holder field set, on every bind, to the row's adapter position.
package com.sam.placer.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Position {
}
