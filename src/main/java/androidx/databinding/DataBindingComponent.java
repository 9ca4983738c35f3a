package androidx.databinding;

/**
 * The component interface the generated binding classes name. The data-binding compiler, which
 * would generate it, is not run in this build, and no binding adapters are used.
 */
public interface DataBindingComponent {
}
