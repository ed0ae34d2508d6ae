// Stand-in for App Inventor's runtime.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent implements Component {
  protected AndroidNonvisibleComponent(Form form) {}
}
