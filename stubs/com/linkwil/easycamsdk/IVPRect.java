// Stand-in for the EasyCam SDK's intelligent-video rectangle (linkwil); the project only passes
// arrays of it along.
package com.linkwil.easycamsdk;

public class IVPRect {
}
