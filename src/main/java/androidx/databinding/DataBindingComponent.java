package androidx.databinding;

/**
 * Written by hand in the form the data binding compiler generates: one getter per class with
 * instance binding adapters. The app has none, so it is empty.
 */
public interface DataBindingComponent {
}
