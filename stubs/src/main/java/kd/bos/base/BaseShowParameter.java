// Stand-in for the host platform: how to open a basedata form, as a bill of its entity.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
