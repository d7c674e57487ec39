package com.beltenor.base.services.servicediscovery;

interface IServiceDiscoveryService {
}
