package com.beltenor.base.services.pubsub;

interface IPubSubService {
}
