// Stand-in for the host platform: a form operation: the base of Save, Submit and Donothing, and the operation of any
// other type (audit, unaudit, delete, enable, disable, new, refresh, close ..); AbstractOperate.create gives it and
// AbstractOperate runs it.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
