// Stand-in for PlaceHolderView's @Resolve (com.sam.placer.annotations): marks the no-arg holder method run on every bind, after the @View and @Position fields are set.
package com.sam.placer.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Resolve {
}
