// Stand-in for App Inventor's runtime.
package com.google.appinventor.components.annotations;

public @interface SimpleProperty {
  String description() default "";
  PropertyCategory category() default PropertyCategory.BEHAVIOR;
}
