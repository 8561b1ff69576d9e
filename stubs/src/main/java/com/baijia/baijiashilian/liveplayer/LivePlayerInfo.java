// Stand-in for the RTMP player's stream report: what a stream sends and receives; this build reports nothing.
package com.baijia.baijiashilian.liveplayer;

public class LivePlayerInfo {
}
