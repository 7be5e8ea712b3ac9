/*
 * Copies a vSphere alarm definition into an AlarmSpec and writes it to, or rebuilds it from, a
 * binary stream one field at a time. The constructor copies the alarm info fields, writeTo emits
 * them in a fixed order, and deserialize reads the same order back and replaces the held spec.
 * Expressions and actions are polymorphic trees: each node is written as a type tag followed by
 * its fields, and composite nodes (And, Or, Group) write a child count and then recurse into each
 * child. The stream carries no field names, so the write and read sequences must stay in exact
 * step.
 */
package com.alrero.backup;

import com.vmware.vim25.Action;
import com.vmware.vim25.AlarmAction;
import com.vmware.vim25.AlarmExpression;
import com.vmware.vim25.AlarmInfo;
import com.vmware.vim25.AlarmSetting;
import com.vmware.vim25.AlarmSpec;
import com.vmware.vim25.AlarmTriggeringAction;
import com.vmware.vim25.AlarmTriggeringActionTransitionSpec;
import com.vmware.vim25.AndAlarmExpression;
import com.vmware.vim25.CreateTaskAction;
import com.vmware.vim25.EventAlarmExpression;
import com.vmware.vim25.EventAlarmExpressionComparison;
import com.vmware.vim25.GroupAlarmAction;
import com.vmware.vim25.MethodAction;
import com.vmware.vim25.MethodActionArgument;
import com.vmware.vim25.MetricAlarmExpression;
import com.vmware.vim25.OrAlarmExpression;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.RunScriptAction;
import com.vmware.vim25.SendEmailAction;
import com.vmware.vim25.SendSNMPAction;
import com.vmware.vim25.StateAlarmExpression;

import java.io.DataInput;
import java.io.DataOutput;

import lombok.SneakyThrows;

public final class AlarmSpecConfig extends SpecBase implements VimEnumValues {
	/**
	 * Null when the constructor got no alarm info; writeTo needs it set, either by the constructor
	 * or by deserialize.
	 */
	private AlarmSpec spec;

	/**
	 * Builds the spec field by field from the alarm info, so only the listed fields are kept.
	 */
	public AlarmSpecConfig(VmInventoryHelper vih, AlarmInfo alarmInfo) {
		super(vih);
		spec = null;
		if (alarmInfo != null) {
			AlarmSpec aSpec = new AlarmSpec();
			aSpec.setName(alarmInfo.getName());
			aSpec.setDescription(alarmInfo.getDescription());
			aSpec.setEnabled(alarmInfo.isEnabled());
			aSpec.setExpression(alarmInfo.getExpression());
			aSpec.setSetting(alarmInfo.getSetting());
			aSpec.setAction(alarmInfo.getAction());
			aSpec.setActionFrequency(alarmInfo.getActionFrequency());
			spec = aSpec;
		}
	}

	/**
	 * Returns the held spec itself, not a computed digest, so callers see later changes made by
	 * deserialize.
	 */
	public final AlarmSpec checksum() {
		return spec;
	}

	@Override
	public final void writeTo(DataOutput out) {
		AlarmSpec data = spec;

		writeString(out, data.getName());
		writeString(out, data.getDescription());
		writeBoolean(out, data.isEnabled());

		serializeExpression(out, data.getExpression());

		// Assumes the setting is present, since its two ints are read without a null check.
		AlarmSetting setting = data.getSetting();
		writeInt(out, setting.getReportingFrequency());
		writeInt(out, setting.getToleranceRange());

		serializeAction(out, data.getAction());
		writeNullableInt(out, data.getActionFrequency());
	}

	/**
	 * Rebuilds a fresh AlarmSpec and swaps it in only after every field has been read, so the
	 * previously held spec is replaced as a whole.
	 */
	public final void deserialize(DataInput in) {
		AlarmSpec data = new AlarmSpec();
		data.setName(readString(in, null));
		data.setDescription(readString(in, null));
		data.setEnabled(readBoolean(in, false));

		data.setExpression(deserializeExpression(in));

		AlarmSetting setting = new AlarmSetting();
		setting.setReportingFrequency(readInt(in, 0));
		setting.setToleranceRange(readInt(in, 0));
		data.setSetting(setting);

		data.setAction(deserializeAction(in));
		// Action frequency is read with 0, not null, as its default.
		data.setActionFrequency(readNullableInt(in, 0));

		spec = data;
	}

	/**
	 * Lombok's SneakyThrows lets checked exceptions raised inside escape without a throws clause.
	 */
	@SneakyThrows
	private void serializeExpression(DataOutput out, AlarmExpression expression) {
		if (expression instanceof AndAlarmExpression) {
			writeEnum(out, AlarmExpressionType.And);

			AndAlarmExpression data = (AndAlarmExpression) expression;
			AlarmExpression[] eList = data.getExpression();
			// A null child list is written as count 0, so after a round trip it comes back as an
			// empty array rather than null.
			if (eList == null) {
				writeCount(out, 0);
				return;
			}

			writeCount(out, eList.length);
			// Each child writes its own tag, so nested And and Or trees of any depth are flattened
			// depth first; an And of two Event nodes, for example, is written as And, count 2,
			// Event fields, Event fields.
			for (AlarmExpression subExpression : eList) {
				serializeExpression(out, subExpression);
			}
			return;
		}

		if (expression instanceof OrAlarmExpression) {
			writeEnum(out, AlarmExpressionType.Or);

			OrAlarmExpression data = (OrAlarmExpression) expression;
			AlarmExpression[] eList = data.getExpression();
			if (eList == null) {
				writeCount(out, 0);
				return;
			}

			writeCount(out, eList.length);
			for (AlarmExpression subExpression : eList) {
				serializeExpression(out, subExpression);
			}
			return;
		}

		if (expression instanceof EventAlarmExpression) {
			writeEnum(out, AlarmExpressionType.Event);

			EventAlarmExpression data = (EventAlarmExpression) expression;
			writeString(out, data.getEventType());
			writeString(out, data.getEventTypeId());
			writeString(out, data.getObjectType());
			// A status is written as an enum index; the reader maps a negative index back to null.
			writeEnum(out, data.getStatus());

			EventAlarmExpressionComparison[] eList = data.getComparisons();
			if (eList == null) {
				writeCount(out, 0);
				return;
			}

			writeCount(out, eList.length);
			for (EventAlarmExpressionComparison comparison : eList) {
				writeString(out, comparison.getAttributeName());
				writeString(out, comparison.getOperator());
				writeString(out, comparison.getValue());
			}
			return;
		}

		if (expression instanceof MetricAlarmExpression) {
			writeEnum(out, AlarmExpressionType.Metric);

			MetricAlarmExpression data = (MetricAlarmExpression) expression;
			writeString(out, data.getType());
			writeNullableInt(out, data.getRed());
			writeNullableInt(out, data.getRedInterval());
			writeNullableInt(out, data.getYellow());
			writeNullableInt(out, data.getYellowInterval());
			writeEnum(out, data.getOperator());

			// Assumes the metric is set, since its counter id and instance are written without a
			// null check.
			PerfMetricId pMetric = data.getMetric();
			writeInt(out, pMetric.getCounterId());
			writeString(out, pMetric.getInstance());
			return;
		}

		if (expression instanceof StateAlarmExpression) {
			writeEnum(out, AlarmExpressionType.State);

			StateAlarmExpression data = (StateAlarmExpression) expression;
			// Written in the order red, type, yellow, state path; the State branch of
			// deserializeExpression reads them back in that same order.
			writeString(out, data.getRed());
			writeString(out, data.getType());
			writeString(out, data.getYellow());
			writeString(out, data.getStatePath());
			writeEnum(out, data.getOperator());
			return;
		}

		// Reached for any expression that is not one of the five handled subtypes.
		throw new VmException("[AlarmSpecConfig.serialize] Unknow AlarmExpression=" + expression.toString());
	}

	private AlarmExpression deserializeExpression(DataInput in) {
		// Each branch below checks the tag independently; a tag other than the five handled types
		// leaves the result null.
		AlarmExpressionType fType = AlarmExpressionType.fromIndex(readIndex(in));
		AlarmExpression result = null;

		if (fType == AlarmExpressionType.And) {
			AndAlarmExpression aea = new AndAlarmExpression();
			// The count is a short, so the child array is sized from it before each child is read
			// recursively.
			short len = readCount(in);
			AlarmExpression[] eList = new AlarmExpression[len];
			for (int i = 0; i < len; i++) {
				eList[i] = deserializeExpression(in);
			}
			aea.setExpression(eList);
			result = aea;
		}

		if (fType == AlarmExpressionType.Or) {
			result = deserializeOrExpression(in);
		}

		if (fType == AlarmExpressionType.Event) {
			result = deserializeEventExpression(in);
		}

		if (fType == AlarmExpressionType.Metric) {
			MetricAlarmExpression mae = new MetricAlarmExpression();
			mae.setType(readString(in, null));
			mae.setRed(readNullableInt(in, null));
			mae.setRedInterval(readNullableInt(in, null));
			mae.setYellow(readNullableInt(in, null));
			mae.setYellowInterval(readNullableInt(in, null));

			short operatorIndex = readIndex(in);
			// A negative index stands for a null operator; otherwise it indexes the metric
			// operator lookup array.
			mae.setOperator((operatorIndex < 0) ? null : metricAlarmOperators[operatorIndex]);

			PerfMetricId metric = new PerfMetricId();
			metric.setCounterId(readInt(in, 0));
			metric.setInstance(readString(in, null));
			mae.setMetric(metric);
			result = mae;
		}

		if (fType == AlarmExpressionType.State) {
			StateAlarmExpression sae = new StateAlarmExpression();
			sae.setRed(readString(in, null));
			sae.setType(readString(in, null));
			sae.setYellow(readString(in, null));
			sae.setStatePath(readString(in, null));

			short operatorIndex = readIndex(in);
			// Uses the state operator lookup array, separate from the one used for metric
			// operators.
			sae.setOperator((operatorIndex < 0) ? null : stateAlarmOperators[operatorIndex]);
			result = sae;
		}
		return result;
	}

	private OrAlarmExpression deserializeOrExpression(DataInput in) {
		OrAlarmExpression oea = new OrAlarmExpression();
		short len = readCount(in);
		AlarmExpression[] eList = new AlarmExpression[len];
		for (int i = 0; i < len; i++) {
			eList[i] = deserializeExpression(in);
		}
		oea.setExpression(eList);
		return oea;
	}

	private EventAlarmExpression deserializeEventExpression(DataInput in) {
		EventAlarmExpression data = new EventAlarmExpression();
		data.setEventType(readString(in, null));
		data.setEventTypeId(readString(in, null));
		data.setObjectType(readString(in, null));

		short statusIndex = readIndex(in);
		// Status values and transition states both index the same managed entity status array.
		data.setStatus((statusIndex < 0) ? null : managedEntityStatuses[statusIndex]);

		short len = readCount(in);
		// With a count of 0 this yields an empty comparison array, not null.
		EventAlarmExpressionComparison[] eList = new EventAlarmExpressionComparison[len];
		for (int i = 0; i < len; i++) {
			EventAlarmExpressionComparison data2 = new EventAlarmExpressionComparison();
			data2.setAttributeName(readString(in, null));
			data2.setOperator(readString(in, null));
			data2.setValue(readString(in, null));
			eList[i] = data2;
		}
		data.setComparisons(eList);
		return data;
	}

	@SneakyThrows
	private void serializeAction(DataOutput out, AlarmAction action) {
		// A null action gets its own tag so that deserializeAction can return null for it.
		if (action == null) {
			writeEnum(out, AlarmActionScope.NoAlarmAction);
			return;
		}

		if (action instanceof GroupAlarmAction) {
			writeEnum(out, AlarmActionScope.GroupAlarmAction);

			GroupAlarmAction data = (GroupAlarmAction) action;

			AlarmAction[] aList = data.getAction();
			if (aList == null) {
				writeCount(out, 0);
				return;
			}

			writeCount(out, aList.length);
			// Group children recurse through this same method, so groups may nest and may hold
			// null entries.
			for (AlarmAction subAction : aList) {
				serializeAction(out, subAction);
			}
			return;
		}

		if (action instanceof AlarmTriggeringAction) {
			writeEnum(out, AlarmActionScope.AlarmTriggeringAction);

			AlarmTriggeringAction data = (AlarmTriggeringAction) action;
			// The four transition flags are written in the order green to yellow, red to yellow,
			// yellow to green, yellow to red, which deserializeTriggeringAction follows.
			writeBoolean(out, data.isGreen2yellow());
			writeBoolean(out, data.isRed2yellow());
			writeBoolean(out, data.isYellow2green());
			writeBoolean(out, data.isYellow2red());

			// Exactly one subtype tag is written for the inner action, followed by that subtype's
			// fields.
			Action action2 = data.getAction();
			if (action2 instanceof CreateTaskAction) {
				writeEnum(out, AlarmActionType2.Create);
				CreateTaskAction data2 = (CreateTaskAction) action2;

				writeString(out, data2.getTaskTypeId());
				writeBoolean(out, data2.isCancelable());
			} else if (action2 instanceof MethodAction) {
				writeEnum(out, AlarmActionType2.Method);
				MethodAction data2 = (MethodAction) action2;

				writeString(out, data2.getName());

				MethodActionArgument[] aList = data2.getArgument();
				if (aList == null) {
					writeCount(out, 0);
				} else {
					writeCount(out, aList.length);
					for (MethodActionArgument argument : aList) {
						// Each argument is written as a primitive type tag plus its toString text;
						// an Integer 42 becomes the Integer tag and "42", which is parsed back
						// with Integer.valueOf.
						Object value = argument.getValue();
						if (value == null) {
							writeEnum(out, PrimitiveType.Null);
						} else {
							if (value instanceof Boolean) {
								writeEnum(out, PrimitiveType.Boolean);
							} else if (value instanceof String) {
								writeEnum(out, PrimitiveType.String);
							} else if (value instanceof Byte) {
								writeEnum(out, PrimitiveType.Byte);
							} else if (value instanceof Short) {
								writeEnum(out, PrimitiveType.Short);
							} else if (value instanceof Integer) {
								writeEnum(out, PrimitiveType.Integer);
							} else if (value instanceof Long) {
								writeEnum(out, PrimitiveType.Long);
							} else if (value instanceof Float) {
								writeEnum(out, PrimitiveType.Float);
							} else {
								// Any value outside the seven listed types throws; a Double, for
								// example, is not among them.
								throw new VmException(
									"[AlarmSpecConfig.serialize] Unknow method argument type '" + value + "'");
							}

							writeString(out, value.toString());
						}
					}
				}
			} else if (action2 instanceof RunScriptAction) {
				writeEnum(out, AlarmActionType2.RunScript);

				RunScriptAction data2 = (RunScriptAction) action2;
				writeString(out, data2.getScript());
			} else if (action2 instanceof SendEmailAction) {
				writeEnum(out, AlarmActionType2.SendEmail);

				SendEmailAction data2 = (SendEmailAction) action2;
				writeString(out, data2.getToList());
				writeString(out, data2.getCcList());
				writeString(out, data2.getSubject());
				writeString(out, data2.getBody());
			} else if (action2 instanceof SendSNMPAction) {
				// Only the tag is written, so the reader creates a new instance with no fields
				// read.
				writeEnum(out, AlarmActionType2.SendSNMP);
				// This is an empty class.
			} else {
				throw new VmException("[AlarmSpecConfig.serialize] Unknow Action=" + action2.toString());
			}

			// Transition specs follow the inner action; a null list is written as count 0.
			AlarmTriggeringActionTransitionSpec[] tList = data.getTransitionSpecs();
			if (tList == null) {
				writeCount(out, 0);
				return;
			}

			writeCount(out, tList.length);
			for (AlarmTriggeringActionTransitionSpec transitionSpec : tList) {
				writeBoolean(out, transitionSpec.isRepeats());
				// Start and final states go out as enum indexes and come back as managed entity
				// statuses.
				writeEnum(out, transitionSpec.getStartState());
				writeEnum(out, transitionSpec.getFinalState());
			}
			return;
		}

		throw new VmException("[AlarmSpecConfig.serialize] Unknow AlarmAction=" + action.toString());
	}

	@SneakyThrows
	private AlarmAction deserializeAction(DataInput in) {
		// Reads the scope tag written by serializeAction and picks null, group or triggering
		// action from it.
		AlarmActionScope fType = AlarmActionScope.fromIndex(readIndex(in));
		if (fType == AlarmActionScope.NoAlarmAction)
			return null;

		if (fType == AlarmActionScope.GroupAlarmAction) {
			GroupAlarmAction data = new GroupAlarmAction();
			// The array is sized from the count and each slot filled by a recursive call,
			// mirroring serializeAction's group branch.
			short aListLen = readCount(in);
			AlarmAction[] aList = new AlarmAction[aListLen];
			for (int i = 0; i < aListLen; i++) {
				aList[i] = deserializeAction(in);
			}
			data.setAction(aList);
			return data;
		}

		if (fType == AlarmActionScope.AlarmTriggeringAction) {
			AlarmTriggeringAction data = deserializeTriggeringAction(in);
			return data;
		}

		// Reached for any scope tag that is not one of the three handled values.
		throw new VmException("[AlarmSpecConfig.deserialize] Unknow AlarmActionType=" + fType.toString());
	}

	/**
	 * Reads the four flags, the inner action, then the transition list, in the same order
	 * serializeAction wrote them.
	 */
	private AlarmTriggeringAction deserializeTriggeringAction(DataInput in) {
		AlarmTriggeringAction data = new AlarmTriggeringAction();
		data.setGreen2yellow(readBoolean(in, false));
		data.setRed2yellow(readBoolean(in, false));
		data.setYellow2green(readBoolean(in, false));
		data.setYellow2red(readBoolean(in, false));

		// A tag matching none of the five action branches leaves the inner action null.
		AlarmActionType2 atFType = AlarmActionType2.fromIndex(readIndex(in));
		Action action = null;
		if (atFType == AlarmActionType2.Create) {
			CreateTaskAction data2 = new CreateTaskAction();
			data2.setTaskTypeId(readString(in, null));
			data2.setCancelable(readBoolean(in, false));
			action = data2;
		} else if (atFType == AlarmActionType2.Method) {
			action = deserializeMethodAction(in);
		} else if (atFType == AlarmActionType2.RunScript) {
			RunScriptAction data2 = new RunScriptAction();
			data2.setScript(readString(in, null));
			action = data2;
		} else if (atFType == AlarmActionType2.SendEmail) {
			SendEmailAction data2 = new SendEmailAction();
			data2.setToList(readString(in, null));
			data2.setCcList(readString(in, null));
			data2.setSubject(readString(in, null));
			data2.setBody(readString(in, null));
			action = data2;
		} else if (atFType == AlarmActionType2.SendSNMP) {
			SendSNMPAction data2 = new SendSNMPAction();
			action = data2;
		}
		data.setAction(action);

		short atsListLen = readCount(in);
		// Each transition spec is read as a repeat flag followed by start and final state indexes,
		// where a negative index means null.
		AlarmTriggeringActionTransitionSpec[] atsList = new AlarmTriggeringActionTransitionSpec[atsListLen];
		for (int i = 0; i < atsListLen; i++) {
			AlarmTriggeringActionTransitionSpec data2 = new AlarmTriggeringActionTransitionSpec();
			data2.setRepeats(readBoolean(in, false));

			short startStateIndex = readIndex(in);
			data2.setStartState((startStateIndex < 0) ? null : managedEntityStatuses[startStateIndex]);

			short finalStateIndex = readIndex(in);
			data2.setFinalState((finalStateIndex < 0) ? null : managedEntityStatuses[finalStateIndex]);
			atsList[i] = data2;
		}
		data.setTransitionSpecs(atsList);
		return data;
	}

	/**
	 * Rebuilds method arguments by reading a type tag per argument and parsing the stored text
	 * back into that boxed type.
	 */
	private MethodAction deserializeMethodAction(DataInput in) {
		MethodAction data = new MethodAction();
		data.setName(readString(in, null));
		short len = readCount(in);
		MethodActionArgument[] aList = new MethodActionArgument[len];
		for (int i = 0; i < len; i++) {
			MethodActionArgument data2 = new MethodActionArgument();
			PrimitiveType fPrimType = PrimitiveType.fromOrdinal(readIndex(in));
			if (fPrimType == PrimitiveType.Null) {
				data2.setValue(null);
			} else if (fPrimType == PrimitiveType.Boolean) {
				// Boolean.valueOf yields true only for the text "true", ignoring case, and false
				// for anything else, including null.
				data2.setValue(Boolean.valueOf(readString(in, null)));
			} else if (fPrimType == PrimitiveType.String) {
				data2.setValue(readString(in, null));
			} else if (fPrimType == PrimitiveType.Byte) {
				// The numeric valueOf calls throw NumberFormatException if the stored text does
				// not parse as that type.
				data2.setValue(Byte.valueOf(readString(in, null)));
			} else if (fPrimType == PrimitiveType.Short) {
				data2.setValue(Short.valueOf(readString(in, null)));
			} else if (fPrimType == PrimitiveType.Integer) {
				data2.setValue(Integer.valueOf(readString(in, null)));
			} else if (fPrimType == PrimitiveType.Long) {
				data2.setValue(Long.valueOf(readString(in, null)));
			} else if (fPrimType == PrimitiveType.Float) {
				data2.setValue(Float.valueOf(readString(in, null)));
			}
			aList[i] = data2;
		}
		data.setArgument(aList);
		return data;
	}
}
