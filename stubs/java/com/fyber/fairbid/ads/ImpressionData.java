// Stands in for com.fyber.fairbid.ads.ImpressionData (FairBid SDK): the app only passes it along.
package com.fyber.fairbid.ads;

public class ImpressionData {
}
