// Stand-in for com.zhuangfei.adapterlib.core.ParseResult (see AdapterLibManager): the type only,
// as the app holds lists of it and calls none of its members.
package com.zhuangfei.adapterlib.core;

public class ParseResult {
}
