/*
 * Keeps an accessor's cell values in a DbStorage addressed by the current position array, and
 * describes its axes in an XML/A-style document whose root holds OlapInfo (CubeInfo, AxesInfo,
 * CellInfo), Axes and CellData. In write mode the constructor builds that skeleton from the
 * session, task domains and connection, setValue and setStringValue fill the storage, and close
 * adds the remaining tuples and writes the document to the .acs file. In read mode the constructor
 * loads the .acs file and the storage and takes axis sizes from the number of stored Tuple
 * elements. m_sizes and m_positions are shared by every value, array and cell-data method, so
 * sizes must be settled before positions are walked. writeCellData streams the file through a
 * SaxHandler, and getCellData loads cells back into storage by ordinal.
 */
package com.brinera.essbase.dmf;

import com.brinera.essbase.util.DbStorage;
import com.brinera.essbase.util.IStorage;
import com.brinera.essbase.util.SaxHandler;
import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlAccessor extends Accessor implements IAccessorTypes,
		IGlobalConstants {
	/**
	 * Output target of emitln, which prefixes every line with m_indent.
	 */
	BufferedWriter m_writer;
	/**
	 * True for every type except categorical; only getValue and setValue test it, while the string
	 * and array methods check getValueType instead.
	 */
	boolean m_isNumerical;
	/**
	 * Path of the XML document, built as path + base + "." + accessor name + ".acs".
	 */
	String m_file;
	String m_indent;
	/**
	 * Chooses the model name rather than the session output as the base of the file names.
	 */
	boolean m_isModel = false;
	String m_path;
	int m_taskMode;
	/**
	 * Built in write mode, loaded from m_file in read mode, or replaced through setXMLA.
	 */
	Document m_xmla;
	/**
	 * Stays null in score tasks, for the model's _ATTRIBUTES accessor and for a core read in
	 * score-deploy-data mode, so close tests it before closing.
	 */
	IStorage m_storage;

	/**
	 * Branches three ways: write mode builds a new document, ROLE_MODEL reads the saved one, and
	 * any other read either reads it for internal sizes or resolves sizes without it.
	 */
	XmlAccessor(AccessorStructure as, ISession session, IConnection1 connection,
			boolean isModel) throws Exception {
		super(as, session, connection, false);

		m_taskMode = session.getTaskMode();
		String modelName = m_session.getModelName();
		String output = m_session.getOutput();
		m_path = session.getPath();
		m_isNumerical = as.m_type != TYPE_CATEGORICAL;
		m_isModel = as.m_isModel;
		// m_path is concatenated without a separator, so it must end with one: path "/w/", base
		// "M" and name "X" give "/w/M.val" and "/w/M.X.acs".
		String base = m_isModel ? modelName : output;
		String valPath = (m_path + base + ".val");
		m_file = m_path + base + "." + m_name + ".acs";
		if (m_mode == MODE_WRITE) {
			// No value storage is opened in score tasks or for the accessor named modelName +
			// "_ATTRIBUTES".
			if (!Task.isScore(m_taskMode) && !m_name.equals(modelName + "_ATTRIBUTES")) {
				m_storage = new DbStorage(valPath, m_name);
			}
			// create the XML Document for the OLAP representation
			m_xmla = XmlSupport.newDocument("root");
			// getCubeInfo and getAxesInfo fill OlapInfo before getAxesElement runs, and
			// getAxesElement sets m_sizes for every axis it emits.
			Element root = m_xmla.getDocumentElement();
			Element oi = m_xmla.createElement("OlapInfo");
			root.appendChild(oi);
			oi.appendChild(getCubeInfo(m_path, m_xmla));
			oi.appendChild(getAxesInfo());
			Element ci = m_xmla.createElement("CellInfo");
			oi.appendChild(ci);
			Element ei = m_xmla.createElement("Value");
			ci.appendChild(ei);
			ei.setAttribute("name", "VALUE");
			root.appendChild(getAxesElement());
			// Left empty here; setCellData fills it in debug runs when close is called.
			root.appendChild(m_xmla.createElement("CellData"));
			// Returning here skips the size discovery that only read mode needs.
			return;
		}
		if (m_role == ROLE_MODEL) {
			// This accessor gets neither storage nor document in this branch, so m_xmla stays
			// null.
			if (m_name.equals(modelName +"_ATTRIBUTES")) return;
			// created accessor is opened for reading in task
			m_storage = new DbStorage(valPath, m_name, false);
			m_xmla = XmlSupport.getFileDocument(m_file);
			// Internal, external and model-data axes, or every axis in score-deploy-data mode,
			// take their size from the Tuple count under the Axis of the same name; five Tuple
			// elements give size 5 on the accessor, the axis and the domain alike.
			for (int i = 0; i < m_axes.length; i++) {
				IDomain d = m_axes[i].getDomain();
				if (d.isInternal() || d.isExternal() || d.isModelData()
						|| m_taskMode == ITask.MODE_SCORE_DEPLOY_DATA) {
					// take the axis size from the stored tuples
					String name = d.getName();
					Element ai = XmlSupport.getElement(m_xmla, "Axis",
							"name", name);
					NodeList l = ai.getElementsByTagName("Tuple");
					m_sizes[i] = l.getLength();
					((Axis) m_axes[i]).m_size = m_sizes[i];
					((Domain) d).m_size = m_sizes[i];
				}
			}

		} else { // model is opened for reading in core

			// Outside score-deploy-data only internal axes are resized from the file; other sizes
			// stay as the superclass set them.
			if (m_taskMode != ITask.MODE_SCORE_DEPLOY_DATA) {
				// open model accessor to learn internal sizes
				m_storage = new DbStorage(valPath, m_name, false);
				m_xmla = XmlSupport.getFileDocument(m_file);
				for (int i = 0; i < m_axes.length; i++) {
					IDomain d = m_axes[i].getDomain();
					if (d.isInternal()) {
						// return internal size
						String name = d.getName();
						Element ai = XmlSupport.getElement(m_xmla,
								"Axis", "name", name);
						NodeList l = ai.getElementsByTagName("Tuple");
						m_sizes[i] = l.getLength();
						((Domain) d).m_size = m_sizes[i];
						((Axis) m_axes[i]).m_size = m_sizes[i];
					}
				}

			} else {
				// take unset sizes from the axes or their domains
				for (int i = 0; i < m_axes.length; i++) {
					// A negative size means unset; the fallback runs accessor, then axis, then
					// domain, and throws only when all three are negative.
					if (m_sizes[i] < 0) {
						IAxis axis = m_axes[i];
						m_sizes[i] = axis.getSize();
						if (m_sizes[i] < 0) {
							IDomain d = axis.getDomain();
							m_sizes[i] = d.getSize();

							if (m_sizes[i] < 0) {
								throw new ExecutionException(
										SESSION_DOMAIN_SIZE_UNKNOWN,
										"Domain " + d.getName() + " size unset",
										String.valueOf(m_sessionId));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * StringTokenizer skips empty tokens, so a trailing separator does not count;
	 * "/data/proj/run/" gives tokens data, proj, run and the name "data.proj".
	 */
	static Element getCubeInfo(String path, Document doc) {
		Element info = doc.createElement("CubeInfo");
		Element c = doc.createElement("Cube");
		info.appendChild(c);
		Element n = doc.createElement("CubeName");
		c.appendChild(n);
		StringTokenizer t = new StringTokenizer(path, File.separator);
		int count = t.countTokens();
		// fragile representation of cube name:
		// the third and second last components of the path name,
		// separated by dot
		String result = null;
		for (int i = 0; i < count; i++) {
			String token = t.nextToken();
			if (i == count - 3)
				result = token;
			else if (i == count - 2)
				result = result + "." + token;
		}
		n.appendChild(doc.createTextNode(result));
		return info;
	}

	/**
	 * After the superclass updates m_positions, each internal domain is told its position so it
	 * follows the current cell.
	 */
	protected void updatePositions() {
		super.updatePositions();
		for (int i = 0; i < m_positions.length; i++) {
			IDomain d = m_axes[i].getDomain();
			if (d.isInternal())
				d.setPosition(m_positions[i]);
		}
	}

	/**
	 * An unset type is resolved by asking the connection at the first cell (every index 0) with
	 * the session context.
	 */
	public int getValueType() {
		if (m_type == TYPE_NONE) {
			int[] indices = new int[m_axes.length];
			return m_connection.getValueType(m_sessionId, m_id, indices,
					m_session.getContext());
		}
		return m_type;
	}

	/**
	 * Any storage failure, including an empty cell whose null result cannot be unboxed, is caught
	 * and reported as NaN.
	 */
	public double getValue() {
		if (!m_isNumerical)
			throw new NamedObjectException(SESSION_ACCESSOR_INVALID_TYPE,
					"Accesor " + m_name + " type is not numeric", m_name);
		updatePositions();
		try {
			return ((Double) m_storage.get(m_positions)).doubleValue();
		} catch (Exception e) {
			if (Miner.DEBUG)
				System.out.println(e.getMessage());
		}
		return Double.NaN;
	}

	/**
	 * Returns 0 when stored, or -STORAGE_ERROR if the storage throws.
	 */
	public int setValue(double value) {
		if (!m_isNumerical)
			throw new NamedObjectException(SESSION_ACCESSOR_INVALID_TYPE,
					"Accesor " + m_name + " type is not numeric", m_name);
		updatePositions();
		try {
			m_storage.put(m_positions, new Double(value));
			return 0;
		} catch (Exception e) {
			if (Miner.DEBUG)
				System.out.println(e.getMessage());
		}
		return -STORAGE_ERROR;
	}

	public String getStringValue() {
		if (getValueType() != TYPE_CATEGORICAL)
			throw new NamedObjectException(SESSION_ACCESSOR_INVALID_TYPE,
					"Accesor " + m_name + " type is not categorical", m_name);
		updatePositions();
		try {
			// An empty cell reads as "" rather than null.
			String res = (String) m_storage.get(m_positions);
			return (res == null) ? "" : res;
		} catch (Exception e) {
			if (Miner.DEBUG)
				System.out.println(e.getMessage());
		}
		return "";
	}

	public int setStringValue(String value) {
		if (getValueType() != TYPE_CATEGORICAL)
			throw new NamedObjectException(SESSION_ACCESSOR_INVALID_TYPE,
					"Accesor " + m_name + " type is not categorical", m_name);
		updatePositions();
		try {
			m_storage.put(m_positions, value);
			return 0;
		} catch (Exception e) {
			if (Miner.DEBUG)
				System.out.println(e.getMessage());
		}
		return -STORAGE_ERROR;
	}

	/**
	 * Moves only the given axis through 0 to m_sizes[index] - 1, keeping the other positions; for
	 * size 3 it reads positions 0, 1 and 2 and leaves that axis at 2.
	 */
	public double[] getArrayValue(int index) {
		if (getValueType() != TYPE_NUMERICAL)
			throw new NamedObjectException(SESSION_ACCESSOR_INVALID_TYPE,
					"Accesor " + m_name + " type is not numeric", m_name);
		int size = m_sizes[index];
		double[] temp = new double[size];
		for (int i = 0; i < size; i++) {
			m_positions[index] = i;
			temp[i] = this.getValue();
		}
		return temp;
	}

	/**
	 * Stops at the first failed write and returns its code; data must hold at least m_sizes[index]
	 * values.
	 */
	public int setArrayValue(int index, double[] data) {
		if (getValueType() != TYPE_NUMERICAL)
			throw new NamedObjectException(SESSION_ACCESSOR_INVALID_TYPE,
					"Accesor " + m_name + " type is not numeric", m_name);
		for (int i = 0; i < m_sizes[index]; i++) {
			m_positions[index] = i;
			int ret = setValue(data[i]);
			if (ret != 0)
				return ret;
		}
		return 0;
	}

	/**
	 * Builds one AxisInfo per axis, skipping sequence axes unless role 1 runs in score-deploy-cube
	 * mode, since && binds tighter than ||.
	 */
	protected Element getAxesInfo() {
		byte[] ctx = m_session.getContext();
		// really fragile way of getting to the Task class
		ITask m_task = ((Session) m_session).m_task;
		Element ais = m_xmla.createElement("AxesInfo");
		for (int i = 0; i < m_axes.length; i++) {
			IDomain d = m_axes[i].getDomain();
			String name = d.getName();

			if (!d.isSequence() || m_role == 1
					&& m_taskMode == ITask.MODE_SCORE_DEPLOY_CUBE) {
				Element ai = XmlSupport.spawn(ais, "AxisInfo");
				ai.setAttribute("name", name);
				// Import mode, internal and model-data axes get one hierarchy named after the
				// domain itself.
				if (m_taskMode == ITask.MODE_IMPORT || d.isInternal()
						|| d.isModelData()) {
					Element hi = XmlSupport.spawn(ai, "HierarchyInfo");
					hi.setAttribute("name", name);
					XmlSupport.spawn(hi, "UName").setAttribute("name",
							"[" + name + "].[MEMBER_UNIQUE_NAME]");
					XmlSupport.spawn(hi, "Caption").setAttribute("name",
							"[" + name + "].[MEMBER_CAPTION]");
				} else {
					// Score targets take their axis description from the task domain: as[0] holds
					// a serialized AxisInfo that is copied in when present.
					if (m_role == ROLE_TARGET && Task.isScore(m_taskMode)) {
						ITaskDomain td = m_task.getDomain(m_name, name);
						String expr = td.getExpression();
						int size = td.getIntSize();
						String as[] = td.getAxis();
						// axis info elements are copied from the given
						// source rather than being re-constructed
						if (as == null || as[0] == null) {
							// In score-deploy-cube mode, a non-empty expression takes the
							// dimension names from the connection; otherwise the domain name is
							// repeated tuple-size times.
							if (m_taskMode == ITask.MODE_SCORE_DEPLOY_CUBE) {
								String[] names = null;
								// if expression use the
								// dimensions from the connection
								if (expr != null && !expr.equals("")) {
									names = m_connection
											.getAxisDimensions(m_sessionId,
													m_id, i, ctx);
								}
								// otherwise create fake
								// dimensions based on tuple
								// size
								else {
									names = new String[size];
									for (int k = 0; k < names.length; k++) {
										names[k] = name;
									}
								}
								for (int j = 0; j < names.length; j++) {
									Element h = m_xmla
											.createElement("HierarchyInfo");
									ai.appendChild(h);
									h.setAttribute("name", names[j]);
									Element un = m_xmla
											.createElement("UName");
									h.appendChild(un);
									un
											.setAttribute("name", "["
													+ names[j]
													+ "].[MEMBER_UNIQUE_NAME]");
									Element cn = m_xmla
											.createElement("Caption");
									h.appendChild(cn);
									cn
											.setAttribute("name", "["
													+ names[j]
													+ "].[MEMBER_CAPTION]");
								}
							} else {
								// Other score modes fix the axis size from the task domain and use
								// a single hierarchy named after the domain.
								m_sizes[i] = td.getIntSize();
								Element h = XmlSupport.spawn(ai,
										"HierarchyInfo");
								h.setAttribute("name", name);
								XmlSupport.spawn(h, "UName")
										.setAttribute(
												"name",
												"["
														+ name
														+ "].[MEMBER_UNIQUE_NAME]");
								XmlSupport.spawn(h, "Caption")
										.setAttribute("name",
												"[" + name
														+ "].[MEMBER_CAPTION]");
							}
						} else {
							if (!XmlSupport.copyElement(XmlSupport
									.getStringElement(as[0]), m_xmla, ai))
								throw new RuntimeException(
										"Axis info copy failed");
						}
					} else {
						// dimensions come from the connection
						String[] names = m_connection.getAxisDimensions(
								m_sessionId, m_id, i, ctx);
						Util.verifyAssertion(names != null,
								"Dimensions can't be null");
						for (int j = 0; j < names.length; j++) {
							Element h = m_xmla.createElement("HierarchyInfo");
							ai.appendChild(h);
							h.setAttribute("name", names[j]);
							Element un = m_xmla.createElement("UName");
							h.appendChild(un);
							un.setAttribute("name", "[" + names[j]
									+ "].[MEMBER_UNIQUE_NAME]");
							Element cn = m_xmla.createElement("Caption");
							h.appendChild(cn);
							cn.setAttribute("name",
									"[" + names[j] + "].[MEMBER_CAPTION]");
						}
					}
				}
			}
		}
		return ais;
	}

	/**
	 * Emits one Axis with Tuples under the same filter as getAxesInfo, so both lists stay in the
	 * same axis order.
	 */
	protected Element getAxesElement() {
		byte[] ctx = m_session.getContext();
		Element as = m_xmla.createElement("Axes");
		for (int i = 0; i < m_axes.length; i++) {
			IDomain d = m_axes[i].getDomain();
			if (!d.isSequence() || m_role == 1
					&& m_taskMode == ITask.MODE_SCORE_DEPLOY_CUBE) {
				String name = d.getName();
				m_sizes[i] = m_axes[i].getSize();
				ITaskDomain td = ((Session) m_session).m_task.getDomain(
						m_name, name);
				// Score-target attribute axes use as_[1], a serialized Axis element, when it is
				// non-empty.
				if (m_role == ROLE_TARGET && Task.isScore(m_taskMode)
						&& d.isAttribute()) {
					String expr = td.getExpression();
					int size = td.getIntSize();
					String as_[] = td.getAxis();
					// axis and caption elements are copied
					// from the given source rather than
					// being re-constructed
					String names[] = null;
					if (as_ == null || as_[1] == null || as_[1].equals("")) {
						if (m_taskMode == ITask.MODE_SCORE_DEPLOY_CUBE) {
							Element a = XmlSupport.spawn(as, "Axis");
							a.setAttribute("name", name);
							Element axis = XmlSupport.spawn(a, "Tuples");
							// if expression use the
							// dimensions and tuples from the connection
							if (expr != null && !expr.equals("")) {
								names = m_connection.getAxisDimensions(
										m_sessionId, m_id, i, ctx);
								// Each of the task domain's size tuples comes from the connection
								// and must have exactly one component per dimension.
								for (int j = 0; j < size; j++) {
									String tmp[] = m_connection
											.getAxisTuple(m_sessionId, m_id, i,
													j, ctx);
									Util.verifyAssertion(tmp.length == names.length);
									appendTuple(names, axis, tmp);

								}
							}
							// otherwise create fake
							// dimensions based on tuple size
							else {
								// A size of 1 adds one tuple whose member is the domain name; a
								// larger size adds that many identical tuples, and 0 adds none.
								names = new String[] { name };
								if (size == 1)
									appendTuple(names, axis, names);
								else {
									for (int j = 0; j < size; j++) {
										appendTuple(names, axis,
												new String[] { name });
									}
								}

							}
						} else {
							Element a = XmlSupport.spawn(as, "Axis");
							a.setAttribute("name", name);
							Element axis = XmlSupport.spawn(a, "Tuples");
							names = new String[] { name };
							if (size == 1)
								appendTuple(names, axis, new String[] { name });
							else {
								for (int j = 0; j < size; j++) {
									appendTuple(names, axis,
											new String[] { name });
								}
							}
						}
					} else {
						// The stored Axis is cloned into this document, and each caption is
						// rewritten from its unique name.
						Element a = (Element) XmlSupport.cloneNode(
								XmlSupport.getStringElement(as_[1]), m_xmla);
						as.appendChild(a);
						NodeList unames = a.getElementsByTagName("UName");
						NodeList captions = a.getElementsByTagName("Caption");
						int c = unames.getLength();
						// captions become the last bracketed part of the unique names
						for (int j = 0; j < c; j++) {
							Element e = (Element) unames.item(j);
							String n = XmlSupport.getElementText(e);
							// "[Region].[East]" gives start after the last "[" and end at the last
							// "]", so the caption becomes "East"; UName and Caption lists must
							// pair up in order, and each caption needs a text child.
							int start = n.lastIndexOf("[") + 1;
							int end = n.lastIndexOf("]");
							n = n.substring(start, end);
							Text t = XmlSupport
									.getTextChildren((Element) captions.item(j))[0];
							t.setData(n);
						}
					}
				} else {
					Element a = XmlSupport.spawn(as, "Axis");
					a.setAttribute("name", name);
					Element axis = XmlSupport.spawn(a, "Tuples");
					// Internal axes and import mode leave Tuples empty here; close fills them from
					// the domain.
					if (!d.isInternal() && m_taskMode != ITask.MODE_IMPORT) {
						if (d.isModelData()) {	
							 String[] captions = td.getCaptions();
							// With no captions the Tuples stay empty, and close then fills them;
							// otherwise one tuple per caption, whose count must equal the axis
							// size.
							if (captions != null) {
							Util.verifyAssertion(m_sizes[i] == captions.length);
							String names[] = { name };
							for (int j = 0; j < m_sizes[i]; j++) {
								appendTuple(names, axis, new String[] { captions[j] });
							}
						   }
						} else {	
							String names[] = m_connection.getAxisDimensions(
									m_sessionId, m_id, i, ctx);
							Util.verifyAssertion(names != null,
									"Dimensions can't be null");
							String tmp = new String();
							// One tuple per axis position is fetched from the connection, each
							// matching the dimension count.
							for (int j = 0; j < m_sizes[i]; j++) {
								// create attribute on each axis for each
								// tuple
								String tmps[] = m_connection.getAxisTuple(
										m_sessionId, m_id, i, j, ctx);
								Util.verifyAssertion(tmps.length == names.length);
								appendTuple(names, axis, tmps);
		
							}
						}
					}
				}
			}
		}
		return as;
	}

	/**
	 * memberNames must be at least as long as components; names {"Region"} with components
	 * {"East"} give Hierarchy "[Region]", UName "[Region].[East]" and Caption "East".
	 */
	void appendTuple(String[] memberNames, Element axis, String[] components) {
		Element t = XmlSupport.spawn(axis, "Tuple");
		for (int i = 0; i < components.length; i++) {
			Element m = XmlSupport.spawn(t, "Member");
			m.setAttribute("Hierarchy", "[" + memberNames[i] + "]");
			Element un = XmlSupport.spawn(m, "UName");
			// An "Id" hierarchy ignores the component: its UName is always "[Id].[Value]" and its
			// caption "Id".
			if(memberNames[i].compareTo("Id") == 0) {
				XmlSupport.spawnText(un,"[" + memberNames[i] + "]" + "." + "[Value]");
			} else {
			XmlSupport.spawnText(un,"[" + memberNames[i] + "]" + "." + "["
					+ components[i] + "]");
			}
			Element c = XmlSupport.spawn(m, "Caption");
			if(memberNames[i].compareTo("Id") == 0) {
				XmlSupport.spawnText(c,"Id");
			} else {
			XmlSupport.spawnText(c, components[i]);
			}		
		}
	}

	protected void emitln(String line) throws Exception {
		m_writer.write(m_indent + line);
		m_writer.newLine();
	}

	void writeCellData(String extension) throws Exception {
		// build the target path
		String name = m_session.getModelName();
		// Built from the session's model name even when m_isModel is false.
		String valPath = (m_path + name + "." + m_name + extension);

		// The handler receives the sizes, the numeric flag and the storage, and saxParse returning
		// false becomes a FileException.
		SaxHandler handler = new SaxHandler(m_sizes, m_isNumerical, m_storage,
				valPath);
		if (!XmlSupport.saxParse(m_file, handler))
			throw new FileException(
					"Storing model or sequence data failed",
					"SaxParse", m_file);
	}

	// put stored values into cell data portion of this doc
	void setCellData() throws Exception {
		Element cd = XmlSupport.getElement(m_xmla, "CellData");
		String typeString;
		// Existing cells are cleared so repeated calls do not duplicate them.
		if (cd != null)
			XmlSupport.clearElement(cd);
		else {
			cd = XmlSupport.spawn(m_xmla.getDocumentElement(), "CellData");
		}
		// Numerical maps to xsd:double and boolean to xsd:boolean; every other type is written as
		// xsd:string.
		typeString = (m_type == TYPE_NUMERICAL) ? "xsd:double"
				: ((m_type == TYPE_BOOLEAN) ? "xsd:boolean" : "xsd:string");

		SortedMap map = new TreeMap();
		// get non-default cells into a tree map
		Object cell = m_storage.next(m_positions);
		for (int i = 0; cell != null; cell = m_storage.next(m_positions), i++) {

			if (!cell.toString().equals("NaN")) {
				map.put(new Integer(i), cell);
			}
		}
		// The TreeMap keys are Integers, so cells are written in ascending ordinal order.
		Iterator ix = map.keySet().iterator();
		while (ix.hasNext()) {
			Object index = ix.next();
			Element c = XmlSupport.spawn(cd, "Cell");
			c.setAttribute("CellOrdinal", index.toString());
			Element v = XmlSupport.spawn(c, "Value");
			v.setAttribute("xsi:type", typeString);
			Object o = map.get(index);
			v.appendChild(m_xmla.createTextNode(Util.formatNumber(o
					.toString())));
		}
	}

	/**
	 * Reverses setCellData: each ordinal is turned into positions through m_sizes and stored with
	 * a wrapper chosen by xsi:type, and any unlisted type throws.
	 */
	void getCellData(Element cd) throws Exception {
		NodeList cl = cd.getElementsByTagName("Cell");
		for (int i = 0; i < cl.getLength(); i++) {
			Element c = (Element) cl.item(i);
			int ordinal = Integer.parseInt(c.getAttribute("CellOrdinal"));
			Element v = XmlSupport.getElement(c, "Value");
			String t = v.getAttribute("xsi:type");
			String value = XmlSupport.getElementText(v);
			Object o = null;
			if (t.equals("xsd:double"))
				o = new Double(value);
			else if (t.equals("xsd:int"))
				o = new Integer(value);
			else if (t.equals("xsd:boolean"))
				o = new Boolean(value);
			else if (t.equals("xsd:string"))
				o = value;
			else
				throw new RuntimeException("getCellData failed");
			Util.positions(ordinal, m_sizes, m_positions);
			m_storage.put(m_positions, o);
		}
	}

	String getXMLA() {
		return XmlSupport.writeDocumentToString(m_xmla);
	}

	// externally set the model data portion of this doc
	void setXMLA(Document data) {
		m_xmla = data;
	}

	/**
	 * On break or abort only the storage is closed and the document is not saved.
	 */
	public void close() throws MiningException {

		try {
			// if non-recoverable error, don't save output
			if (((Session) m_session).m_break || (((Session) m_session).m_abort)) {
				// close the model storage
				if (m_storage != null)
					m_storage.close();
				return;
			}
			if (m_mode == MODE_WRITE) {
				int mode = m_session.getTaskMode();
				Element root = m_xmla.getDocumentElement();
				// creates tuple elements for the listed axes
				for (int i = 0; i < m_axes.length; i++) {
					IDomain a = m_axes[i].getDomain();
					String n = a.getName();
					// Sizes still unset fall back to the domain size.
					if (m_sizes[i] < 0)
						m_sizes[i] = a.getSize();
					if (mode == ITask.MODE_IMPORT || a.isInternal()
							|| a.isModelData()) {
						
						// Internal domains use their current size instead of the declared size.
						if (a.isInternal())
							m_sizes[i] = a.getCurrentSize();
						 //omit if model data is provided as captions
						 if (!a.isModelData()
								 || ((Session) m_session).m_task.getDomain(m_name, n).getCaptions() == null) { 
						Element d = XmlSupport.getElement(root, "Axis", "name",
								n);
						Element t = XmlSupport.getElement(d, "Tuples");
						boolean isFrameworkModel = m_session.isFrameworkModel();
						// first() resets the domain cursor; each iteration reads getField and then
						// next() advances it, so this order is needed for the tuples to follow the
						// domain values.
						a.first();
						
						for (int j = 0; j < m_sizes[i]; j++) {
							Element tup = XmlSupport.spawn(t, "Tuple");
							String e = a.getField();
							// In import mode only framework models get members, one per field of
							// the split tuple, captioned "domain.field"; other models get empty
							// Tuple elements.
							if (mode == ITask.MODE_IMPORT) {
								if (isFrameworkModel) {
									String[] fields = TaskDomain.getTuple(e);
									for (int k = 0; k < fields.length; k++) {
										Element m = XmlSupport
												.spawn(tup, "Member");
										m.setAttribute("Hierarchy", n);
										// create UniqueName
										Element un = XmlSupport.spawn(m,
												"UName");
										un.appendChild(m_xmla
												.createTextNode("[" + n + "]"
														+ "."
														+ "[" + fields[k]
														+ "]"));
										// create Caption
										Element c = m_xmla
												.createElement("Caption");
										m.appendChild(c);
										c.appendChild(m_xmla
												.createTextNode(n
														+ "."
														+ fields[k]));
									}
								}
							} else {
								Element m = XmlSupport.spawn(tup, "Member");
								m.setAttribute("Hierarchy", n);
								// create UniqueName
								Element un = XmlSupport.spawn(m, "UName");
								un.appendChild(m_xmla.createTextNode("[" + n
										+ "].[" + e + "]"));
								// create Caption
								Element c = m_xmla.createElement("Caption");
								m.appendChild(c);
								c.appendChild(m_xmla.createTextNode(e));
							}
							// through every value on the axis of a model
							a.next();
						}
						
					  }
					 }
				}
				// create AxisInfo for magic tuple axis
				// check if there is any attribute axes
				boolean fail = false;
				// Any attribute axis rules out the extra axis below.
				for (int i = 0; i < m_axes.length; i++) {
					if (m_axes[i].getDomain().isAttribute())
						fail = true;
				}
				// A single axis whose domain name differs from the accessor name gets an extra
				// one-tuple axis named after the accessor, inserted first in both AxesInfo and
				// Axes so the two stay aligned.
				if (!fail && m_axes.length == 1
						&& !m_axes[0].getDomain().getName().equals(m_name)) {
					Element ai = m_xmla.createElement("AxisInfo");
					ai.setAttribute("name", m_name);
					Element hi = XmlSupport.spawn(ai, "HierarchyInfo");
					hi.setAttribute("name", m_name);
					XmlSupport.spawn(hi, "UName").setAttribute("name",
							'[' + m_name + "].[MEMBER_UNIQUE_NAME]");
					XmlSupport.spawn(hi, "Caption").setAttribute("name",
							'[' + m_name + "].[MEMBER_UNIQUE_NAME]");
					Element aii = XmlSupport.getElement(root, "AxesInfo");
					aii.insertBefore(ai, (Element) aii.getFirstChild());
					// create also Axis element value for AxisInfo
					Element a = m_xmla.createElement("Axis");
					a.setAttribute("name", m_name);
					Element t = XmlSupport.spawn(a, "Tuples");
					Element m = XmlSupport.spawn(XmlSupport.spawn(t, "Tuple"), "Member");
					m.setAttribute("Hierarchy", '[' + m_name + ']');
					Element un = XmlSupport.spawn(m, "UName");
					XmlSupport.spawnText(un, '[' + m_name + "].[" + m_name
							+ ']');
					Element c = XmlSupport.spawn(m, "Caption");
					XmlSupport.spawnText(c, m_name);
					Element as = XmlSupport.getElement(root, "Axes");
					as.insertBefore(a, (Element) as.getFirstChild());
				}
				String name = m_session.getModelName();
				// Cell data goes into the document only in debug runs and never for the
				// _ATTRIBUTES accessor.
				if (Miner.DEBUG && !m_name.equals(name +"_ATTRIBUTES")) {
					
					setCellData();
				}
				// A false result from the write becomes a MiningException with FILE_ERROR.
				if (!XmlSupport.writeDocumentToFile(m_xmla, m_file))
					throw new MiningException(
							FILE_ERROR,
							"Xml accessor file saving failed", m_name);
			}
			String name = m_session.getModelName();
			// The storage is closed on normal exit except for the _ATTRIBUTES accessor.
			if (!m_name.equals(name +"_ATTRIBUTES") && m_storage != null) m_storage.close();
		} catch (Exception e1) {
			// The storage is still closed on failure, and an exception from that close replaces
			// the original; MiningExceptions pass through with the session id when it is
			// non-negative, and others are wrapped.
			Exception e = e1;
			try {
				if (m_storage != null)
					m_storage.close();
			} catch (Exception e2) {
				e = e2;
			}
			int id = m_session.getId();
			if (Miner.DEBUG)
				System.out
						.println("Closing XML accessor produced an exception");
			if (e instanceof MiningException) {
				MiningException me = (MiningException) e;
				if (id >= 0)
					me.setSessionId(id);
				throw me;
			}
			if (Miner.DEBUG) {
				System.out
						.println("Closing XML accessor produced an exception");
				e.printStackTrace();
			}
			MiningException me = new MiningException(e);
			if (id >= 0)
				me.setSessionId(id);
			throw me;
		}
	}

	// delete axis
	public void deleteAxis(String name) {
		super.deleteAxis(name);
		Element root = m_xmla.getDocumentElement();
		Element ai = XmlSupport.getElement(root, "AxisInfo", "name", name);
		if (ai != null) {
			ai.getParentNode().removeChild(ai);
			Element a = XmlSupport.getElement(root, "Axis", "name", name);
			if (a != null)
				a.getParentNode().removeChild(a);
		}
	}

	/**
	 * Throws TASK_DOMAIN_EXPRESSION_MISSING when no AxisInfo has the given name; otherwise returns
	 * without changing the document.
	 */
	void modifyAxis(String axisName, String[] values) throws MiningException {
		Element root = m_xmla.getDocumentElement();
		Element ai = XmlSupport.getElement(root, "AxisInfo", "name", axisName);
		if (ai == null)
			throw new MiningException(
					TASK_DOMAIN_EXPRESSION_MISSING, "");

	}
}
