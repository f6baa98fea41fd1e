package adapter

/** A one-argument callback, such as ui.viewer.BoundFunctionAdapter (a La.l_2, i.e. Function1). */
typealias FunctionAdapter = (Any?) -> Unit
