// Stand-in for Chaquopy's com.chaquo.python.PyObject: wraps a plain Java value, or names one of
// the modules that Python plays, whose attributes callAttr calls.
package com.chaquo.python;

public class PyObject {
    private final Object value;
    private final String module;

    PyObject(Object value, String module) {
        this.value = value;
        this.module = module;
    }

    /** Like Chaquopy, a Python None comes back to Java as null. */
    static PyObject of(Object value) {
        return value == null ? null : new PyObject(value, null);
    }

    public PyObject callAttr(String name, Object... args) {
        if (module == null) {
            // Here every attribute on a plain value fails, whereas a Chaquopy PyObject holding a
            // str or int still has that type's Python methods.
            throw new RuntimeException("AttributeError: '" + typeName() + "' object has no attribute '" + name + "'");
        }
        Object[] plain = args == null ? new Object[]{null} : args.clone();
        for (int i = 0; i < plain.length; i++) {
            if (plain[i] instanceof PyObject) plain[i] = ((PyObject) plain[i]).value;
        }
        return of(Python.call(module, name, plain));
    }

    public boolean toBoolean() {
        if (value instanceof Boolean) return (Boolean) value;
        throw new ClassCastException("Cannot convert " + typeName() + " object to boolean");
    }

    public int toInt() {
        if (value instanceof Number && !(value instanceof Double || value instanceof Float)) {
            return ((Number) value).intValue();
        }
        throw new ClassCastException("Cannot convert " + typeName() + " object to int");
    }

    /** Python's str() of the value. */
    @Override
    public String toString() {
        if (module != null) return "<module '" + module + "'>";
        if (value instanceof Boolean) return (Boolean) value ? "True" : "False";
        return String.valueOf(value);
    }

    private String typeName() {
        if (module != null) return "module";
        if (value instanceof Boolean) return "bool";
        if (value instanceof Number) return "int";
        if (value instanceof String) return "str";
        return value == null ? "NoneType" : value.getClass().getSimpleName();
    }
}
