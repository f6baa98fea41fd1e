package adapter

/** A one-argument callback, such as ui.viewer.BoundFunctionAdapter (a Function1). */
typealias FunctionAdapter = (Any?) -> Unit
