package app.stats

/** Before Android 8: what runs once the package manager has measured the app's sizes. */
class PackageSizeObserver(val onMeasured: () -> Unit)
