// Stand-in for the support library's renderscript Type: hands on to android.renderscript.
package android.support.v8.renderscript;

public class Type {
    final android.renderscript.Type framework;

    Type(android.renderscript.Type framework) {
        this.framework = framework;
    }
}
