package androidx.databinding

/**
 * Stands for the interface that the data binding compiler generates; the runtime's classes use it
 * and its AAR ships none.
 */
interface DataBindingComponent
