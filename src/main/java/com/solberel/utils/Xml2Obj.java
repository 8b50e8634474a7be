/*
 * Turns device XML replies into model objects with dom4j. parseCAP walks a capability document
 * whose root is Device into one DEV_CAP, and processSIMCardInfoTo turns a document whose root is
 * DeviceSIMCardInfo into a list of CardInfo. Both wrap the string as a stream with
 * HttpUtils.str2Is, read it with a fresh SAXReader whose entity resolver returns empty input,
 * check the root name ignoring case, and then dispatch child elements by name. Neither method
 * keeps state between calls. A parse failure is printed; parseCAP then returns null and
 * processSIMCardInfoTo returns an empty list.
 */
package com.solberel.utils;

import android.util.Log;

import com.welteren.gcd10000.core.model.CardInfo;
import com.welteren.gcd10000.core.model.DEV_CAP;
import com.velleno.utils.xml.HttpUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Has only static methods and no fields, so each call works on its own reader and its own result,
 * and calls share nothing.
 */
public class Xml2Obj {
	/**
	 * Builds a DEV_CAP from a capability reply. Element names are matched ignoring case, and
	 * unknown elements are skipped. Most boolean fields are only ever set to true here, so a
	 * missing element, or text other than true, leaves the value the DEV_CAP constructor gave it.
	 * Returns null when the root has another name or the text is not well-formed XML. For example,
	 * <Device><FunctionList><Motor>true</Motor></FunctionList></Device> yields a DEV_CAP with
	 * Motor set and every other field at its starting value.
	 */
	public static DEV_CAP parseCAP(String str) {

		// A new reader is built on each call, so concurrent calls never share a reader.
		SAXReader reader = new SAXReader();
		// never resolve external entities
		reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		org.dom4j.Document doc = null;
		InputStream in = HttpUtils.str2Is(str);
		// Stays null until the root check passes; that null is what callers get back for a wrong
		// root or for unreadable XML.
		DEV_CAP dev_CAP = null;

		try {
			// Malformed input throws DocumentException here, before dev_CAP is created, so control
			// jumps to the catch at the end and the method returns null.
			doc = reader.read(in);
			Element rootE = doc.getRootElement();

			// The root name is compared ignoring case, so <device> is accepted too. Any other root
			// skips all parsing and returns null.
			if ("Device".equalsIgnoreCase(rootE.getName())) {
				// These two variables are reused as scratch at every depth, and the deeper loops
				// overwrite them. That does not disturb the outer walks, because each level
				// advances its own iterator and the else-if chain for the current element has
				// already been chosen.
				Element preNodeEle;
				Element nodeEle;
				Iterator firstLevel = rootE.elementIterator();

				// Created only after the root matches, so fields that the document never names
				// keep whatever the DEV_CAP constructor set.
				dev_CAP = new DEV_CAP();
				// Direct children of Device are dispatched by name. A section that appears twice
				// is processed twice, so true flags from both copies add up and scalar fields take
				// the later value.
				while (firstLevel.hasNext()) {
					preNodeEle = (Element) firstLevel.next();
					if ("FunctionListAboutChannel".equalsIgnoreCase(preNodeEle
							.getName())) {
						// Only the first child of FunctionListAboutChannel is looked at. If that
						// child is missing, or is not ChannelList, nothing in this section is
						// read, even when a later sibling is a ChannelList.
						Iterator FuncList = preNodeEle.elementIterator();
						nodeEle = FuncList.hasNext() ? (Element) FuncList.next() : null;
						if (nodeEle != null && "ChannelList".equalsIgnoreCase(nodeEle.getName())) {
							Iterator ChannelList = nodeEle.elementIterator();
							// Each Channel under ChannelList is processed in turn. Boolean flags
							// from later channels add to those of earlier ones, while string and
							// number fields end up holding the last channel's value.
							while (ChannelList.hasNext()) {
								nodeEle = (Element) ChannelList.next();
								if ("Channel".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator ChannelIDList = nodeEle
											.attributes().iterator();
									// Every attribute of the Channel overwrites ChannelID, so the
									// last attribute in document order wins. For <Channel ID="3">
									// the result is "3"; for <Channel ID="3" Name="a"> it is "a".
									while (ChannelIDList.hasNext()) {
										Attribute ChannelID = (Attribute) ChannelIDList
												.next();
										dev_CAP.ChannelID = ChannelID
												.getValue();
									}

									Iterator channelEle = nodeEle
											.elementIterator();
									// Walks the capability children of one Channel. preNodeEle is
									// reassigned here, but the top-level loop keeps its own
									// iterator, so it still moves to the next Device child
									// afterwards.
									while (channelEle.hasNext()) {
										preNodeEle = (Element) channelEle.next();
										if ("ColorNight"
												.equalsIgnoreCase(preNodeEle
														.getName())) {
												// getText is compared untrimmed and ignoring case:
												// "TRUE", "true" and "True" set ColorNight, but "
												// true" with a space does not. The flag is never
												// cleared here, so a later false cannot undo an
												// earlier true.
												if ("TRUE"
														.equalsIgnoreCase(preNodeEle
																.getText()))
													dev_CAP.ColorNight = true;
										} else if ("ColorNightDetail"
												.equalsIgnoreCase(preNodeEle
														.getName())) {
											// Raw element text is stored without trimming or
											// interpretation; with several channels the last one's
											// text is kept.
											dev_CAP.ColorNightDetail = preNodeEle.getText();
										} else if ("IntelligentNight"
												.equalsIgnoreCase(preNodeEle
														.getName())) {
											if ("TRUE"
													.equalsIgnoreCase(preNodeEle
															.getText()))
												dev_CAP.IntelligentNight = true;
										} else if ("IntelligentNightDetail"
												.equalsIgnoreCase(preNodeEle
														.getName())) {
											// Stored as the untrimmed element text, like
											// ColorNightDetail, and overwritten by each later
											// channel that carries it.
											dev_CAP.IntelligentNightDetail = preNodeEle.getText();
										}else if ("IntelligentNight"
												.equalsIgnoreCase(preNodeEle
														.getName())) {
											if ("TRUE"
													.equalsIgnoreCase(preNodeEle
															.getText()))
												dev_CAP.IntelligentNight = true;
										}  else if ("MotionSenstive"
												.equalsIgnoreCase(preNodeEle
														.getName())) {
											// Each sensitivity level under MotionSenstive sets its
											// own flag on its own. For example,
											// <High>true</High><Low>false</Low> sets High and
											// leaves Low untouched.
											Iterator OccluList = preNodeEle
													.elementIterator();
											while (OccluList.hasNext()) {

												nodeEle = (Element) OccluList
														.next();
												if ("Highest"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.Highest = true;
												}else if ("Higher"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.Higher = true;
												}else if ("High"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.High = true;
												}else if ("Middle"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.Middle = true;
												}else if ("Low"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.Low = true;
												}else if ("Lower"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.Lower = true;
												}else if ("Lowest"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.Lowest = true;
												}
											}
										}  else if ("IrCutMode"
												.equalsIgnoreCase(preNodeEle.getName())) {
											// IrCutMode stores its results as the string "true"
											// instead of a boolean. Any other text leaves the
											// string field as it was.
											Iterator imageEnable = preNodeEle
													.elementIterator();
											while (imageEnable.hasNext()) {

												nodeEle = (Element) imageEnable.next();
												if ("VariableInfrared"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.IrCutMode_VariableInfrared = "true";
												} else if ("VariableWhite".equalsIgnoreCase(nodeEle.getName())) {
													if ("true".equalsIgnoreCase(nodeEle.getText())) {
														dev_CAP.IrCutMode_VariableWhite = "true";
													}
												}
											}
										}else if ("ImageMode"
												.equalsIgnoreCase(preNodeEle.getName())) {
											// The first attribute of ImageMode is treated as the
											// enable switch, whatever its name. For example,
											// <ImageMode enable="true"> sets ImageMode_enable to
											// "true", and an attribute valued false leaves it
											// unchanged.
											Attribute enableAttr = preNodeEle.attribute(0);
											if(enableAttr!=null && "true".equalsIgnoreCase(enableAttr.getValue())){
												dev_CAP.ImageMode_enable = "true";
											}
											Iterator imageEnable = preNodeEle
													.elementIterator();
											// The Normal, FaceNoExposure and LicensePlate children
											// each set their own ImageMode_ string to "true" when
											// their text is true.
											while (imageEnable.hasNext()) {

												nodeEle = (Element) imageEnable
														.next();
												if ("Normal"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.ImageMode_Normal = "true";
												}else if ("FaceNoExposure"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.ImageMode_FaceNoExposure = "true";
												}else if ("LicensePlate"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.ImageMode_LicensePlate = "true";
												}
											}
										}
										else if ("SmartEvent"
												.equalsIgnoreCase(preNodeEle
														.getName())) {
											// In SmartEvent, the FaceSnap child is what sets the
											// FaceDetect field. PeopleDetect and PeopleTrack set
											// fields of the same name.
											Iterator ChannelSDList = preNodeEle
													.elementIterator();
											while (ChannelSDList.hasNext()) {

												nodeEle = (Element) ChannelSDList
														.next();
												if ("PeopleDetect"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.PeopleDetect = true;
												} else if ("PeopleTrack"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.PeopleTrack = true;
												} else if ("FaceSnap"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.FaceDetect = true;
												}
											}
										} else if ("MaskDetect"
												.equalsIgnoreCase(preNodeEle
														.getName())) {
											// Only the Support child of MaskDetect is read. True
											// in any case sets MaskDetect_Support to the string
											// "true".
											Iterator ChannelSDList = preNodeEle
													.elementIterator();
											while (ChannelSDList.hasNext()) {

												nodeEle = (Element) ChannelSDList
														.next();
												if ("Support"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("TRUE"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.MaskDetect_Support = "true";
												}
											}
										}else if ("AudioAlarmType"
												.equalsIgnoreCase(preNodeEle.getName())) {
											// Each known alarm sound name sets its own
											// AudioAlarmType_ string to "true". The waste-sorting
											// names under the same parent (HazardousWaste through
											// Classification) write to fields without that prefix.
											// Names such as dog and warning are written in lower
											// case but still match any case.
											Iterator OccluList = preNodeEle
													.elementIterator();
											while (OccluList.hasNext()) {

												nodeEle = (Element) OccluList
														.next();
												if ("Custom"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_Custom = "true";
												}
												else if ("Alarm"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_Alarm = "true";
												}
												else if ("dog"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_dog = "true";
												}
												else if ("warning"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_warning = "true";
												}
												else if ("monitoring"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_monitoring = "true";
												}
												else if ("welcome"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_welcome = "true";
												}else if ("DeepWater"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_DeepWater = "true";
												} else if ("PrivateTerritory"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_PrivateTerritory = "true";
												} else if ("DangerZone"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_DangerZone = "true";
												} else if ("ValuableObjects"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_ValuableObjects = "true";
												} else if ("HighWarning"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_HighWarning = "true";
												} else if ("PrivateParking"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_PrivateParking = "true";
												} else if ("MindPersonalBelongings"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_MindPersonalBelongings = "true";
												} else if ("CatchThief"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_CatchThief = "true";
												} else if ("Help"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.AudioAlarmType_Help = "true";
												}
												else if ("HazardousWaste"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.HazardousWaste = "true";
												}
												else if ("ResidualWaste"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.ResidualWaste = "true";
												}
												else if ("HouseholdFoodWaste"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.HouseholdFoodWaste = "true";
												}
												else if ("RecyclableWaste"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.RecyclableWaste = "true";
												}
												else if ("ClassificationAll"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.ClassificationAll = "true";
												} else if ("Classification"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													if ("true"
															.equalsIgnoreCase(nodeEle
																	.getText()))
														dev_CAP.Classification = "true";
												}
											}
										} else if ("PTZ_Advance_Cruise"
												.equalsIgnoreCase(preNodeEle
														.getName())) {
											// The PTZ_Advance_ entries carry their flag in their
											// own text, not in a Support child.
											if ("true"
													.equalsIgnoreCase(preNodeEle
															.getText()))
												dev_CAP.PTZ_Advance_Cruise = true;
										} else if ("PTZ_Advance_Watch"
												.equalsIgnoreCase(preNodeEle
														.getName())) {
											if ("true"
													.equalsIgnoreCase(preNodeEle
															.getText()))
												dev_CAP.PTZ_Advance_Watch = true;
										} else if("multi_osd".equalsIgnoreCase(preNodeEle.getName())){
											if ("true".equalsIgnoreCase(preNodeEle.getText())) {
												dev_CAP.multiOsd = true;
											}
										} else if("mosd_line_every_osd".equalsIgnoreCase(preNodeEle.getName())){
											try {
												// Parses the whole untrimmed text: "4" stores 4,
												// while "4 " or "abc" throws. The exception is
												// printed and the field keeps its earlier value.
												dev_CAP.mosdLineEveryOsd = Integer.parseInt(preNodeEle.getText());
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else if("mosd_char_count_every_line".equalsIgnoreCase(preNodeEle.getName())){
											try {
												// Same rule as the line count above: for example
												// "<mosd_char_count_every_line>20</mosd_char_count_every_line>"
												// stores 20, and non-numeric text leaves the field
												// untouched.
												dev_CAP.mosdCharCountEveryLine = Integer.parseInt(preNodeEle.getText());
											} catch (Exception e) {
												e.printStackTrace();
											}
										}else if ("HumanSensitivity".equalsIgnoreCase(preNodeEle.getName())) {
											// HumanSensitivity gives a support flag plus a level
											// range. For example, Support true, LevelMin 1 and
											// LevelMax 5 set HumanSensitivity and store 1 and 5. A
											// bad number is printed and skipped on its own,
											// without affecting the other two children.
											Iterator chlList = preNodeEle.elementIterator();
											while (chlList.hasNext()) {
												nodeEle = (Element) chlList.next();
												if ("Support".equalsIgnoreCase(nodeEle
														.getName())) {
													if ("true".equalsIgnoreCase(nodeEle
															.getText()))
														dev_CAP.HumanSensitivity = true;
												} else if ("LevelMin"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													try {
														dev_CAP.HumanSensitivityLevelMin = Integer
																.parseInt(nodeEle.getText());
													} catch (Exception e) {
														e.printStackTrace();
													}
												} else if ("LevelMax"
														.equalsIgnoreCase(nodeEle
																.getName())) {
													try {
														dev_CAP.HumanSensitivityLevelMax = Integer
																.parseInt(nodeEle.getText());
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}

										}
									}
								}
							}
						}
					} else if ("FunctionListSdCard"
							.equalsIgnoreCase(preNodeEle.getName())) {
						// As with the channel section, only the first child of FunctionListSdCard
						// is looked at, and it counts only if it is fast_playback with text true.
						Iterator FuncList = preNodeEle.elementIterator();
						nodeEle = FuncList.hasNext() ? (Element) FuncList.next() : null;
						if (nodeEle != null && "fast_playback".equalsIgnoreCase(nodeEle.getName())) {
							if ("true".equalsIgnoreCase(nodeEle.getText()))
								dev_CAP.fastPlayback = true;
						}
					} else if ("FunctionList"
							.equalsIgnoreCase(preNodeEle.getName())) {
						// FunctionList holds the device-wide capabilities. Each direct child is
						// matched against the chain below. Some children carry their value as
						// text, while others wrap it in Support or other sub-elements that are
						// walked with their own iterator.
						Iterator FuncList = preNodeEle.elementIterator();
						while (FuncList.hasNext()) {
							nodeEle = (Element) FuncList.next();
							if ("Motor".equalsIgnoreCase(nodeEle.getName())) {
								if ("true".equalsIgnoreCase(nodeEle.getText()))
									dev_CAP.Motor = true;
							}else if ("RejectEmptyPassword"
									.equalsIgnoreCase(nodeEle.getName())) {
								// RejectEmptyPassword is read through its Complex child, and only
								// a true there sets the flag.
								Iterator reject_empty = nodeEle
										.elementIterator();
								while (reject_empty.hasNext()) {
									nodeEle = (Element) reject_empty.next();
									if ("Complex".equalsIgnoreCase(nodeEle
											.getName())) {
										if ("true".equalsIgnoreCase(nodeEle
												.getText()))
											dev_CAP.RejectEmptyPassword = true;
									}
								}
							} else if ("PowerLineFrequencyStrength"
									.equalsIgnoreCase(nodeEle.getName())) {
								// Only the Support child of PowerLineFrequencyStrength matters;
								// true sets isPowerLineFrequencyStrength.
								Iterator power_line = nodeEle
										.elementIterator();
								while (power_line.hasNext()) {
									nodeEle = (Element) power_line.next();
									if ("Support".equalsIgnoreCase(nodeEle
											.getName())) {
										if ("true".equalsIgnoreCase(nodeEle
												.getText()))
											dev_CAP.isPowerLineFrequencyStrength = true;
									}
								}
							}else if("SD".equalsIgnoreCase(nodeEle.getName())){
								// SD is written both ways, so the last SD element decides: "true"
								// in any case gives true, and any other text, such as "yes" or
								// "1", gives false.
								if (Boolean.parseBoolean(nodeEle.getText())){
									dev_CAP.SD = true;
								}else{
									dev_CAP.SD = false;
								}
							} else if ("FTP".equalsIgnoreCase(nodeEle.getName())) {
								// FTP can only be cleared here: text "false" sets it to false, and
								// anything else leaves the constructor's value.
								if ("false".equalsIgnoreCase(nodeEle.getText())){
									dev_CAP.FTP = false;
								}
							} else if ("Email"
									.equalsIgnoreCase(nodeEle.getName())) {
								// Like SD, Email takes true or false from the text, so a later
								// Email element overrides an earlier one.
								if (Boolean.parseBoolean(nodeEle.getText()))
									dev_CAP.Email = true;
								else
									dev_CAP.Email = false;
							} else if ("AudioAlarm"
									.equalsIgnoreCase(nodeEle.getName())) {
								// AudioAlarm, cloud_upgrade, ShakingHead, DeviceShared,
								// DisableIrLed and WiredNetwork are copied as raw, untrimmed text
								// strings. The caller interprets them.
								dev_CAP.AudioAlarm = nodeEle.getText();
							}else if ("cloud_upgrade"
									.equalsIgnoreCase(nodeEle.getName())) {
								dev_CAP.cloud_upgrade = nodeEle.getText();
							}else if ("ShakingHead".equalsIgnoreCase(nodeEle.getName())) {
								dev_CAP.isShakingHead = nodeEle.getText();
							}else if ("DeviceShared".equalsIgnoreCase(nodeEle.getName())){
								dev_CAP.isDeviceShared = nodeEle.getText();
							}else if ("DisableIrLed".equalsIgnoreCase(nodeEle.getName())){
								dev_CAP.isDisableIrLed = nodeEle.getText();
							}else if ("WiredNetwork".equalsIgnoreCase(nodeEle.getName())){
								dev_CAP.isWiredNetwork = nodeEle.getText();
							}
							else if ("AudioAlarmAudioFormat"
									.equalsIgnoreCase(nodeEle.getName())) {
								// The G711u and AMR children each set their codec flag when their
								// text is true.
								Iterator audio_format = nodeEle
										.elementIterator();
								while (audio_format.hasNext()) {
									nodeEle = (Element) audio_format.next();
									if ("G711u".equalsIgnoreCase(nodeEle
											.getName())) {
										if ("true".equalsIgnoreCase(nodeEle
												.getText()))
											dev_CAP.G711u = true;
									} else if ("AMR"
											.equalsIgnoreCase(nodeEle.getName())) {
										if ("true".equalsIgnoreCase(nodeEle
												.getText()))
											dev_CAP.AMR = true;
									}
								}
							} else if ("CloudStorage"
									.equalsIgnoreCase(nodeEle.getName())) {
								// CloudStorage support is kept as the string "true" and is set
								// only by a Support child whose text is true.
								Iterator cloud_info = nodeEle
										.elementIterator();
								while (cloud_info.hasNext()) {
									nodeEle = (Element) cloud_info.next();
									if ("Support".equalsIgnoreCase(nodeEle
											.getName())) {
										if ("true".equalsIgnoreCase(nodeEle
												.getText()))
											dev_CAP.CloudStorage_Support="true";
									}
								}
							} else if ("PeopleTrackAutoCalibration"
									.equalsIgnoreCase(nodeEle.getName())) {
								// PeopleTrackAutoCalibration and MicroPower follow the same
								// Support rule and also store the string "true".
								Iterator paTrack = nodeEle.elementIterator();
								while (paTrack.hasNext()) {
									nodeEle = (Element) paTrack.next();
									if ("Support".equalsIgnoreCase(nodeEle
											.getName())) {
										if ("true".equalsIgnoreCase(nodeEle
												.getText()))
											dev_CAP.PeopleTrackAutoCalibration = "true";
									}
								}
							} else if ("MicroPower"
									.equalsIgnoreCase(nodeEle.getName())) {
								Iterator MicroPower = nodeEle.elementIterator();
								while (MicroPower.hasNext()) {
									nodeEle = (Element) MicroPower.next();
									if ("Support".equalsIgnoreCase(nodeEle
											.getName())) {
										if ("true".equalsIgnoreCase(nodeEle
												.getText()))
											dev_CAP.MicroPower = "true";
									}
								}
							} else if ("RecordPlanV2"
									.equalsIgnoreCase(nodeEle.getName())) {
								// RecordPlanV2 carries a Support flag plus Main and Sub children,
								// which mark whether main-stream and sub-stream recording plans
								// apply. Each child is read independently.
								Iterator plan = nodeEle.elementIterator();
								while (plan.hasNext()) {
									nodeEle = (Element) plan.next();
									if ("Support".equalsIgnoreCase(nodeEle
											.getName())) {
										if ("true".equalsIgnoreCase(nodeEle
												.getText()))
											dev_CAP.RecordPlanV2 = true;
									}else if("Main".equalsIgnoreCase(nodeEle.getName())){
										if(Boolean.parseBoolean(nodeEle.getText())){
											dev_CAP.isMainStreamType = true;
										}
									}else if ("Sub".equalsIgnoreCase(
											nodeEle.getName())){
										if(Boolean.parseBoolean(nodeEle.getText())){
											dev_CAP.isSubStreamType = true;
										}
									}
								}
							}else if("Alarm".equalsIgnoreCase(nodeEle.getName())){
								// Alarm mixes a direct flag (OneClickAlarmTrigger, read from its
								// own text) with a nested one (LightAlarm, read from its Support
								// child).
								Iterator alarms = nodeEle.elementIterator();
								while (alarms.hasNext()) {
									nodeEle = (Element) alarms.next();
									if ("OneClickAlarmTrigger".equalsIgnoreCase(nodeEle
											.getName())) {
										if (Boolean.parseBoolean(nodeEle
												.getText()))
											dev_CAP.oneClickAlarmTrigger = true;
									}else if ("LightAlarm".equalsIgnoreCase(nodeEle
											.getName())) {
										Iterator lightAlarm = nodeEle.elementIterator();
										while (lightAlarm.hasNext()) {
											nodeEle = (Element) lightAlarm.next();
											if ("Support".equalsIgnoreCase(nodeEle
													.getName())) {
												if (Boolean.parseBoolean(nodeEle
														.getText()))
													dev_CAP.LightAlarm = true;
											}
										}

									}
								}
							}else if ("VoiceCustom".equalsIgnoreCase(nodeEle.getName())) {
								if (Boolean.parseBoolean(nodeEle.getText()))
									dev_CAP.VoiceCustom = true;
							}else if ("_4GConfig".equalsIgnoreCase(nodeEle.getName())) {
								// _4GConfig nests two more levels, Power and Card, each walked
								// with its own iterator. nodeEle is overwritten at each depth,
								// which is harmless because each loop advances its own iterator.
								Iterator _4GConfig = nodeEle.elementIterator();
								while (_4GConfig.hasNext()) {
									nodeEle = (Element) _4GConfig.next();
									if ("Support".equalsIgnoreCase(nodeEle
											.getName())) {
										if (Boolean.parseBoolean(nodeEle
												.getText()))
											dev_CAP._4GConfigSupport = true;
									}else if ("UIVersion".equalsIgnoreCase(nodeEle
											.getName())) {
										// Non-numeric text is logged and ignored, so the field
										// keeps its earlier value.
										try {
											dev_CAP._4GConfigUIVersion =
													Integer.parseInt(nodeEle
													.getText());
										} catch (Exception e) {
											e.printStackTrace();
										}
									}else if ("Power".equalsIgnoreCase(nodeEle
											.getName())) {
										// Power's Support and Low children set PowerSupport and
										// PowerLow independently.
										Iterator iterator = nodeEle.elementIterator();
										while (iterator.hasNext()) {
											nodeEle = (Element) iterator.next();
											if ("Support".equalsIgnoreCase(nodeEle
													.getName())) {
												if (Boolean.parseBoolean(nodeEle
														.getText()))
													dev_CAP.PowerSupport = true;
											}else if ("Low".equalsIgnoreCase(nodeEle
													.getName())) {
												if (Boolean.parseBoolean(nodeEle
														.getText()))
													dev_CAP.PowerLow = true;
											}
										}

									}else if ("Card".equalsIgnoreCase(nodeEle
											.getName())) {
										// Card's Support and Cut children set CardSupport and
										// CardCut independently.
										Iterator iterator = nodeEle.elementIterator();
										while (iterator.hasNext()) {
											nodeEle = (Element) iterator.next();
											if ("Support".equalsIgnoreCase(nodeEle
													.getName())) {
												if (Boolean.parseBoolean(nodeEle
														.getText()))
													dev_CAP.CardSupport = true;
											}else if ("Cut".equalsIgnoreCase(nodeEle
													.getName())) {
												if (Boolean.parseBoolean(nodeEle
														.getText()))
													dev_CAP.CardCut = true;
											}
										}

									}
								}
							}else if ("AIOverlay".equalsIgnoreCase(nodeEle.getName())) {
								// Each AIOverlay child (Human, Face, DetectArea, PolygonRegion)
								// turns on its matching AIOverlay flag when its text is true.
								Iterator iterator = nodeEle.elementIterator();
								while (iterator.hasNext()) {
									nodeEle = (Element) iterator.next();
									if ("Human".equalsIgnoreCase(nodeEle
											.getName())) {
										if (Boolean.parseBoolean(nodeEle
												.getText()))
											dev_CAP.AIOverlayHuman = true;
									}else if ("Face".equalsIgnoreCase(nodeEle
											.getName())) {
										if (Boolean.parseBoolean(nodeEle
												.getText()))
											dev_CAP.AIOverlayFace = true;
									}else if ("DetectArea".equalsIgnoreCase(nodeEle
											.getName())) {
										if (Boolean.parseBoolean(nodeEle
												.getText()))
											dev_CAP.AIOverlayDetectArea = true;
									}else if ("PolygonRegion".equalsIgnoreCase(nodeEle
											.getName())) {
										if (Boolean.parseBoolean(nodeEle
												.getText()))
											dev_CAP.AIOverlayPolygonRegion = true;
									}
								}
							}
								else if ("DetectRegion".equalsIgnoreCase(nodeEle.getName())) {
								// This DetectRegion belongs to FunctionList and sets TraverseLine,
								// PolygonRegion and PolygonRegionMaxLine. A DetectRegion under
								// Push instead sets the separate DetectRegion flag.
								Iterator iterator = nodeEle.elementIterator();
								while (iterator.hasNext()) {
									nodeEle = (Element) iterator.next();
									if ("TraverseLine".equalsIgnoreCase(nodeEle
											.getName())) {
										Iterator tIterator = nodeEle.elementIterator();
										while (tIterator.hasNext()){
											nodeEle = (Element) tIterator.next();
											if ("Support".equalsIgnoreCase(nodeEle
													.getName())) {
												if (Boolean.parseBoolean(nodeEle
														.getText()))
													dev_CAP.TraverseLine = true;
											}
										}
									}else if ("PolygonRegion".equalsIgnoreCase(nodeEle
											.getName())) {
										Iterator pIterator = nodeEle.elementIterator();
										while (pIterator.hasNext()){
											nodeEle = (Element) pIterator.next();
											if ("Support".equalsIgnoreCase(nodeEle
													.getName())) {
												if (Boolean.parseBoolean(nodeEle
														.getText()))
													dev_CAP.PolygonRegion = true;
											}else if ("MaxLine".equalsIgnoreCase(nodeEle
													.getName())) {
												try {
													// A non-numeric MaxLine is dropped without any log,
													// unlike the other number fields that print a stack
													// trace; for example "<MaxLine>6</MaxLine>" stores
													// 6.
													dev_CAP.PolygonRegionMaxLine =  Integer.parseInt(nodeEle
															.getText());
												} catch (Exception e) {

												}
											}
										}

									}
								}
							}else if ("LightCapability".equalsIgnoreCase(nodeEle.getName())) {
							// LightCapability is set only by a Support child with text true.
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()) {
								nodeEle = (Element) iterator.next();
								if ("Support".equalsIgnoreCase(nodeEle.getName())) {
									if (Boolean.parseBoolean(nodeEle.getText()))
										dev_CAP.LightCapability = true;
								}

							}
						}else if ("CarDetect".equalsIgnoreCase(nodeEle.getName())) {
							// At FunctionList level, CarDetect writes the CarDetect field. The
							// CarDetect entry under Push writes PushCarDetect instead.
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()) {
								nodeEle = (Element) iterator.next();

								if ("Support".equalsIgnoreCase(nodeEle.getName())) {
									if (Boolean.parseBoolean(nodeEle.getText()))
										dev_CAP.CarDetect = true;
								}

							}
						}
						else if ("AppUI".equalsIgnoreCase(nodeEle.getName())) {
							// AppUI groups switches that the app reads to choose screens. Most are
							// set only to true, but a few behave differently, as noted below.
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()) {
								nodeEle = (Element) iterator.next();
								if ("EmailV2".equalsIgnoreCase(nodeEle.getName())) {
									if (Boolean.parseBoolean(nodeEle.getText()))
										dev_CAP.EmailV2 = true;
								}else if ("AdvancePeopleTrack".equalsIgnoreCase(nodeEle.getName())) {
									if (Boolean.parseBoolean(nodeEle.getText()))
										dev_CAP.AdvancePeopleTrack = true;
								}else if ("FlipSwitch".equalsIgnoreCase(nodeEle.getName())) {
									if (Boolean.parseBoolean(nodeEle.getText()))
										dev_CAP.FlipSwitch = true;
								}else if ("StorageCapacity".equalsIgnoreCase(nodeEle.getName())) {
									// StorageCapacity is three-valued: "true" gives "true",
									// "false" gives "false", and any other text, such as "yes",
									// keeps the earlier value.
									if (Boolean.parseBoolean(nodeEle.getText()))
										dev_CAP.StorageCapacity = "true";
									else if ("false".equalsIgnoreCase(nodeEle.getText())) {
										dev_CAP.StorageCapacity = "false";
									}
								}else if ("AlarmOutVersion".equalsIgnoreCase(nodeEle.getName())) {
									// AlarmOutVersion tests for the digit 1, not for true. "1"
									// gives true, and any other text, including "true", gives
									// false.
									if ("1".equalsIgnoreCase(nodeEle.getText()))
										dev_CAP.AlarmOutVersion =true;
									else
										dev_CAP.AlarmOutVersion = false;
								}else if ("AIOTConfigV1".equalsIgnoreCase(nodeEle.getName())) {
									if (Boolean.parseBoolean(nodeEle.getText()))
										dev_CAP.AIOTConfigV1 = true;
								}else if ("DigitZoom".equalsIgnoreCase(nodeEle.getName())) {
									// DigitZoom's Support can only clear PTZDigitZoom: "false"
									// sets it to false, and any other text leaves the
									// constructor's value.
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()){
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("false".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.PTZDigitZoom = false;
										}
									}
								}else if ("DevEventSnapshot".equalsIgnoreCase(nodeEle.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()){
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if (Boolean.parseBoolean(nodeEle.getText()))
												dev_CAP.DevEventSnapshot = true;
										}
									}
								}else if ("PeoplePolygonRegion".equalsIgnoreCase(nodeEle.getName())) {
									// PeoplePolygonRegion follows the same clear-only rule through
									// its Support child.
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()){
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("false".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.PeoplePolygonRegion = false;
										}
									}
								}else if ("StoragePercent".equalsIgnoreCase(nodeEle.getName())) {
									// StoragePercent is cleared only by the text false; the
									// element's own text is read, with no Support child.
									if ("false".equalsIgnoreCase(nodeEle.getText()))
										dev_CAP.StoragePercent = false;
								}
							}
						}else if ("GasDetection".equalsIgnoreCase(nodeEle.getName())) {
							// At FunctionList level, GasDetection sets GasDetection. The Push
							// entry of the same name sets PushGasDetection.
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()){
								nodeEle = (Element) iterator.next();
								if ("Support".equalsIgnoreCase(nodeEle
										.getName())) {
									if (Boolean.parseBoolean(nodeEle
											.getText()))
										dev_CAP.GasDetection = true;
								}
							}
						}else if ("AwakeSchedule".equalsIgnoreCase(nodeEle.getName())) {
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()){
								nodeEle = (Element) iterator.next();
								if ("Support".equalsIgnoreCase(nodeEle
										.getName())) {
									if (Boolean.parseBoolean(nodeEle
											.getText()))
										dev_CAP.AwakeSchedule = true;
								}
							}
						}else if ("FullDuplexTalkback".equalsIgnoreCase(nodeEle.getName())) {
							// FullDuplexTalkback is read from a Config child, not a Support child.
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()){
								nodeEle = (Element) iterator.next();
								if ("Config".equalsIgnoreCase(nodeEle
										.getName())) {
									if (Boolean.parseBoolean(nodeEle
											.getText()))
										dev_CAP.FullDuplexTalkback = true;
								}
							}
						}
						else if("NightLedEnable".equalsIgnoreCase(nodeEle
								.getName())){
							// NightLedEnable, MotionTrack and AlarmOutPlan each set their flag
							// from a Support child; the NightLedEnable flag is stored in NightLed.
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()){
								nodeEle = (Element) iterator.next();
								if("Support".equalsIgnoreCase(nodeEle.getName())){
									if(Boolean.parseBoolean(nodeEle.getText())){
										dev_CAP.NightLed = true ;
									}
								}
							}
						}else if("MotionTrack".equalsIgnoreCase(nodeEle
								.getName())){
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()){
								nodeEle = (Element) iterator.next();
								if("Support".equalsIgnoreCase(nodeEle.getName())){
									if(Boolean.parseBoolean(nodeEle.getText())){
										dev_CAP.MotionTrack = true ;
									}
								}
							}
						}else if("AlarmOutPlan".equalsIgnoreCase(nodeEle
								.getName())){
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()){
								nodeEle = (Element) iterator.next();
								if("Support".equalsIgnoreCase(nodeEle.getName())){
									if(Boolean.parseBoolean(nodeEle.getText())){
										dev_CAP.isAlarmOutPlan = true ;
									}
								}
							}
						}else if("PlaybackSpeed".equalsIgnoreCase(nodeEle
								.getName())){
							// Only the Support child of PlaybackSpeed changes DEV_CAP; it sets
							// playbackSpeedSupport.
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()){
								nodeEle = (Element) iterator.next();
								if("Support".equalsIgnoreCase(nodeEle.getName())){
									if(Boolean.parseBoolean(nodeEle.getText())){
										dev_CAP.playbackSpeedSupport = true ;
									}
								}else if ("Max".equalsIgnoreCase(nodeEle.getName())){
								}
							}
						}else if("AEC".equalsIgnoreCase(nodeEle
								.getName())){
							// Any AEC child counts, whatever its name, and the comparison is
							// case-sensitive. <Support>true</Support> sets AECSupport, while
							// "TRUE" does not.
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()){
								if("true".equals(((Element) iterator.next()).getText())){
									dev_CAP.AECSupport = true ;
								}
							}
						}else if("Push".equalsIgnoreCase(nodeEle.getName())){
							// Push lists which event notifications the device can send. Each event
							// is an element whose Support child, when true, sets one flag. Several
							// event names repeat FunctionList names but write separate fields,
							// such as TraverseLine here setting PushTraverseLine.
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()) {
								nodeEle = (Element) iterator.next();
								if ("Offline".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle
											.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true"
													.equalsIgnoreCase(nodeEle
															.getText()))
												dev_CAP.Offline = true;
										}
									}
								}else if ("Online".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle
											.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true"
													.equalsIgnoreCase(nodeEle
															.getText()))
												dev_CAP.Online = true;
										}
									}
								}else if ("DiskError".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.DiskError = true;
										}
									}
								} else if ("DiskFull".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.DiskFull = true;
										}
									}
								} else if ("IlleagalAccess"
										.equalsIgnoreCase(nodeEle.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.IlleagalAccess = true;
										}
									}
								} else if ("Restore".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.Restore = true;
										}
									}
								} else if ("EncodeError"
										.equalsIgnoreCase(nodeEle.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.EncodeError = true;
										}
									}
								} else if ("IPConflict"
										.equalsIgnoreCase(nodeEle.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.IPConflict = true;
										}
									}
								} else if ("Motion".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.Motion = true;
										}
									}
								} else if ("VideoLost".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.VideoLost = true;
										}
									}
								} else if ("AILineCross"
										.equalsIgnoreCase(nodeEle.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.AILineCross = true;
										}
									}
								} else if ("VideoException"
										.equalsIgnoreCase(nodeEle.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.VideoException = true;
										}
									}
								} else if ("AlarmIn".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.AlarmIn = true;
										}
									}
								} else if ("SystemMessage"
										.equalsIgnoreCase(nodeEle.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.SystemMessage = true;
										}
									}
								} else if ("Facedetect"
										.equalsIgnoreCase(nodeEle.getName())) {
									// Because names are matched ignoring case, this branch takes
									// any element spelled Facedetect in any letter case, and its
									// Support child sets the Facedetect field.
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.Facedetect = true;
										}
									}
								} else if ("AITraversePlane"
										.equalsIgnoreCase(nodeEle.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.AITraversePlane = true;
										}
									}
								} else if ("AIFieldInvade"
										.equalsIgnoreCase(nodeEle.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.AIFieldInvade = true;
										}
									}
								}else if ("AIPIR".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.AIPIR = true;
										}
									}
								}else if ("HumanShape".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.HumanShape = true;
										}
									}
								}else if ("ExceptionTemperature".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.ExceptionTemperature = true;
										}
									}
								}else if ("BlackList".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.BlackList = true;
										}
									}
								}else if ("AITripWire".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.AITripWire = true;
										}
									}
								}else if ("AICarDetect".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.AICarDetect = true;
										}
									}
								}else if ("AIFlameDetect".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.AIFlameDetect = true;
										}
									}
								}else if ("AIQiutPostDetect".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.AIQiutPostDetect = true;
										}
									}
								}else if ("LowVoltage".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.LowVoltage = true;
										}
									}
								}else if ("PoisonAirAI".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.PoisonAirAI = true;
										}
									}
								}else if ("Key2Call".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.Key2Call = true;
										}
									}
								}else if ("WakeUp".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.WakeUp = true;
										}
									}
								}else if ("FaceTemp".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.FaceTemp = true;
										}
									}
								}else if ("VideoShelter".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.VideoShelter = true;
										}
									}
								}else if ("CryDetect".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.CryDetect = true;
										}
									}
								}else if ("TraverseLine".equalsIgnoreCase(nodeEle
										.getName())) {
									// Under Push, TraverseLine writes PushTraverseLine, which is
									// kept apart from the TraverseLine field set under
									// DetectRegion.
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.PushTraverseLine = true;
										}
									}
								}else if ("PassengerFlowUpperLimit".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.PassengerFlowUpperLimit = true;
										}
									}
								}else if ("PassengerFlowBackToNormal".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.PassengerFlowBackToNormal = true;
										}
									}
								}else if ("FaceDetect".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.PushFaceDetect = true;
										}
									}
								}else if ("GasDetection".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.PushGasDetection = true;
										}
									}
								}else if ("CarDetect".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.PushCarDetect = true;
										}
									}
								}else if ("FireDetect".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.FireDetect = true;
										}
									}
								}else if ("ElectronicFence".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.ElectronicFence = true;
										}
									}
								}else if ("TraversePlane".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.TraversePlane = true;
										}
									}
								}else if ("PassengerFlowStatistics".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.PassengerFlowStatistics = true;
										}
									}
								}else if ("PassengerFlowStatistics".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.PassengerFlowStatistics = true;
										}
									}
								}else if ("ObjectTrack".equalsIgnoreCase(nodeEle
										.getName())) {
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.ObjectTrack = true;
										}
									}
								}else if ("DetectRegion".equalsIgnoreCase(nodeEle
										.getName())) {
									// Under Push, DetectRegion sets only the DetectRegion flag
									// from its Support child.
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.DetectRegion = true;
										}
									}
								}else if ("OffDutyDetect".equalsIgnoreCase(nodeEle
										.getName())) {
									// OffDutyDetect carries two children: Support sets
									// OffDutyDetect, and OffDutyCount sets its own flag. Each is
									// read independently.
									Iterator tIterator = nodeEle.elementIterator();
									while (tIterator.hasNext()) {
										nodeEle = (Element) tIterator.next();
										if ("Support".equalsIgnoreCase(nodeEle
												.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.OffDutyDetect = true;
										}else if ("OffDutyCount".equalsIgnoreCase(nodeEle .getName())){
											if ("true".equalsIgnoreCase(nodeEle.getText()))
												dev_CAP.OffDutyCount = true;
										}
									}
								}

							}
						}else if ("AudioAlarmPara".equalsIgnoreCase(nodeEle.getName())){
							// AudioAlarmPara is walked two levels deep, Plan and then Support,
							// before AudioAlarmParaPlan is set.
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()){
								nodeEle = (Element) iterator.next();
								if ("Plan".equalsIgnoreCase(nodeEle.getName())){
									Iterator iterator1 = nodeEle.elementIterator();
									while (iterator1.hasNext()){
										nodeEle = (Element) iterator1.next();
										if ("Support".equalsIgnoreCase(nodeEle.getName())) {
											if ("true"
													.equalsIgnoreCase(nodeEle
															.getText()))
												dev_CAP.AudioAlarmParaPlan = true;
										}
									}
								}
							}
						}
						else if ("Push".equalsIgnoreCase(nodeEle.getName())) {
							Iterator iterator = nodeEle.elementIterator();
							while (iterator.hasNext()) {
								nodeEle = (Element) iterator.next();
								if ("Key2Call".equalsIgnoreCase(nodeEle.getName())) {
									Iterator iterator1 = nodeEle.elementIterator();
									while (iterator1.hasNext()) {
										nodeEle = (Element) iterator1.next();
										if ("Support".equalsIgnoreCase(nodeEle.getName())) {
											if ("true".equalsIgnoreCase(nodeEle
													.getText()))
												dev_CAP.Key2Call = true;
										}
									}
								}
							}
						}
						}
					} else if ("AlarmOutCount"
							.equalsIgnoreCase(preNodeEle.getName())) {
						// A top-level sibling of FunctionList. Only the exact text "1" sets
						// AlarmOutCount; "2" or "true" leave it unchanged.
						if ("1".equalsIgnoreCase(preNodeEle.getText())) {
							dev_CAP.AlarmOutCount = true;
						}
					} else if ("XVRChnResource"
							.equalsIgnoreCase(preNodeEle.getName())) {
						// XVRChnResource gives channel counts for recorders. For example, AChNum
						// 4, DChNum 8 and DChStart 5 store those three numbers. Text that is not a
						// plain integer is dropped silently and the field keeps its earlier value.
						Iterator XVRChnResourceList = preNodeEle
								.elementIterator();
						while (XVRChnResourceList.hasNext()) {

							nodeEle = (Element) XVRChnResourceList
									.next();
							if ("AChNum".equalsIgnoreCase(nodeEle.getName())) {
								try {
									dev_CAP.AChNum = Integer.parseInt(nodeEle.getText());
								} catch (Exception e) {
								}
							} else if ("DChNum"
									.equalsIgnoreCase(nodeEle
											.getName())) {
								try {
									dev_CAP.DChNum = Integer.parseInt(nodeEle.getText());
								} catch (Exception e) {
								}
							} else if ("DChStart"
									.equalsIgnoreCase(nodeEle
											.getName())) {
								try {
									dev_CAP.DChStart = Integer.parseInt(nodeEle.getText());
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}

		} catch (DocumentException e) {
			// Only DocumentException is caught, and it arises only from the read above, so dev_CAP
			// is still null here. Other runtime exceptions reach the caller.
			e.printStackTrace();
		}
		// A null return means either a root other than Device or unparsable input; any other
		// outcome gives a populated object.
		return dev_CAP;
	}


	/**
	 * Reads a SIM-card report with root DeviceSIMCardInfo and makes one CardInfo per direct child,
	 * in document order. The result is never null: a wrong root or malformed XML gives an empty
	 * list.
	 */
	public static List<CardInfo> processSIMCardInfoTo(String info){

		CardInfo cardInfo ;
		SAXReader reader = new SAXReader();
		// never resolve external entities
		reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		org.dom4j.Document doc = null;
		InputStream in = HttpUtils.str2Is(info);

		// The list is created before parsing, so every failure path still returns an empty list
		// rather than null.
		List<CardInfo> cardInfoList = new ArrayList<>();

		try {
			doc = reader.read(in);
			Element rootE = doc.getRootElement();

			// The root name is compared ignoring case; any other root leaves the list empty.
			if ("DeviceSIMCardInfo".equalsIgnoreCase(rootE.getName())) {

				Iterator firstLevel = rootE.elementIterator();
				while (firstLevel.hasNext()){

					// A fresh CardInfo for each child means entries never share state, even when a
					// child lacks some fields.
					cardInfo = new CardInfo();

					// Child names are not checked, so every direct child of the root is treated as
					// one card.
					Element element1 = (Element) firstLevel.next();

					// attributeValue gives null when the Version attribute is absent, and that
					// null is passed on to the setter.
					cardInfo.setVersion(element1.attributeValue("Version"));
					// elementTextTrim trims the text, so " true " counts as in use. A missing
					// IsInUse child gives null, which Boolean.parseBoolean turns into false.
					cardInfo.setInUse(Boolean.parseBoolean(element1.elementTextTrim("IsInUse")));
					cardInfo.setOperator(element1.elementTextTrim("Operator"));
					// A missing or non-numeric SignalStrength is logged and the field is left
					// unset.
					try {
						cardInfo.setSignalStrength(Integer.parseInt(element1.elementTextTrim("SignalStrength")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					// The remaining string fields are copied trimmed. A missing child yields null,
					// which is handed to the setter as it is.
					cardInfo.setIccid(element1.elementTextTrim("ICCID"));
					cardInfo.setImei(element1.elementTextTrim("IMEI"));
					cardInfo.setType4GModuleVersion(element1.elementTextTrim("_4GModuleVersion"));
					cardInfo.setCardWorkMode(element1.elementTextTrim("CardWorkMode"));
					cardInfo.setRegisterStatus(element1.elementTextTrim("RegisterStatus"));
					cardInfo.setImsi(element1.elementTextTrim("IMSI"));
					cardInfo.setAct(element1.elementTextTrim("ACT"));

					// Each parsed card is logged under the tag deviceSimInfo, using whatever
					// CardInfo.toString prints.
					Log.i("deviceSimInfo", cardInfo.toString());

					// Cards are appended in document order, so index 0 is the first child under
					// the root.
					cardInfoList.add(cardInfo);
				}
			}

		} catch (DocumentException e) {
			// A parse failure is printed, and any cards already added stay in the list; since the
			// read fails before the loop, that list is empty.
			e.printStackTrace();
		}

		// Returns the filled list, or an empty one for a wrong root or unreadable input.
		return cardInfoList;
	}
}
